/*
 * Drives the plug-in's join, quit and chat handling through console lines and checks both the
 * printed replies and the rows left in its database. Each test starts on a fresh server and data
 * folder. Each call to run returns only the lines its own commands printed, after the scheduler
 * has settled, so an assertion never sees output from an earlier run. Two tests restart without
 * AuthMe to check what happens when that host plug-in is absent.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydatix.database.repository.OfflineInventoryRepository;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PlayerListenerTest extends StandInTest {

    @Test
    void joinAndQuitAreLogged() {
        String out = run("join Steve", "quit Steve", "/logmc Steve");
        // Both entries must appear in the /logmc reply; their order is not checked.
        assertTrue(out.contains("QUIT user=Steve") && out.contains("JOIN user=Steve"), out);
        // Join and quit come in one run, so the session is under a minute and is reported as 0
        // minutes.
        assertTrue(out.contains("details=Player left the server after 0 minute(s)"), out);
    }

    @Test
    void theAuthWatchLogsRegisterAndLoginOnTheScheduler() {
        run("join Steve", "Steve /register secret secret");
        // Right after /register there is no entry yet; it only appears once the scheduler is
        // ticked, so a scheduled check writes it rather than the command itself.
        assertTrue(run("/logmc Steve AUTHME_REGISTER").contains("No logs found."));
        assertTrue(run("tick 20", "/logmc Steve AUTHME_REGISTER").contains("AUTHME_REGISTER user=Steve"));
        // Quitting and rejoining leaves Steve logged out again, so /login succeeds and is logged
        // after another 20 ticks.
        String out = run("quit Steve", "join Steve", "Steve /login secret", "tick 20", "/logmc Steve AUTHME_LOGIN");
        assertTrue(out.contains("AUTHME_LOGIN user=Steve"), out);
    }

    @Test
    void chatIsBlockedUntilAuthMeLogin() {
        String out = run("join Steve", "chat Steve hello");
        // Before an AuthMe login the player gets a refusal and the message is never broadcast.
        assertTrue(out.contains("Steve> Please finish AuthMe login before chatting."), out);
        assertFalse(out.contains("<Steve> hello"), out);
        // /register logs the player in at once, so the next chat line is broadcast and echoed to
        // the console.
        assertTrue(run("Steve /register secret secret", "chat Steve hello").contains("CONSOLE> <Steve> hello"));
    }

    @Test
    void withoutAuthMeEveryoneMayChat() throws ReflectiveOperationException {
        // This is a second server with its own data folder, and AuthMe is not loaded on it.
        restartWithout("AuthMe");
        assertTrue(run("join Steve", "chat Steve hello").contains("CONSOLE> <Steve> hello"));
    }

    @Test
    void quitSavesInventoryAndEnderChestAndAFlaggedCopyIsRestoredOnJoin() {
        run("join Steve", "give Steve DIAMOND 3");
        // No console line fills an ender chest, so it is set directly; using slot 4 shows that
        // slot numbers survive in the saved text.
        console.server().getPlayerExact("Steve").getEnderChest().setItem(4, new ItemStack(Material.EMERALD, 2));
        run("quit Steve");
        OfflineInventoryRepository.OfflineInventory saved = plugin().offlineInventoryRepository().load(UUID.fromString(uuid("Steve")));
        // The saved form is slot:MATERIAL:amount; for each filled slot, so 3 diamonds given to an
        // empty inventory are saved in slot 0.
        assertEquals("0:DIAMOND:3;", saved.inventoryData());
        assertEquals("4:EMERALD:2;", saved.enderchestData());
        assertEquals(0, saved.needsSync());

        // Acts as an offline edit: the saved inventory becomes 9 coal in slot 7, and the row is
        // flagged for sync.
        sql("UPDATE offline_inventories SET inventory_data = '7:COAL:9;', needs_sync = 1");
        assertTrue(run("join Steve").contains("Steve> 🤝 **Offline inventory changes synchronized successfully!**"));
        Player steve = console.server().getPlayerExact("Steve");
        // The restore replaces the live inventory instead of merging into it: slot 7 holds the 9
        // coal and the diamonds in slot 0 are gone.
        assertEquals(9, steve.getInventory().getItem(7).getAmount());
        assertNull(steve.getInventory().getItem(0));
        // The flag is cleared after the restore, so the same row is not applied on a later join.
        assertEquals(0, plugin().offlineInventoryRepository().load(steve.getUniqueId()).needsSync());
    }

    @Test
    void pendingClaimsAreHandedOverAfterAuthMeLoginAndRemoved() {
        // Registering first means the next join needs a /login; quitting lets the claims be
        // inserted while Steve is offline.
        run("join Steve", "Steve /register secret secret", "quit Steve");
        // The expected results: plain DIAMOND is named in the claim message, lower-case diamond
        // gives an armor set with boots in slot 4, and DROP:STONE:3 drops 3 stone into the world.
        for (String claim : new String[] {"DIAMOND", "DROP:STONE:3", "diamond"}) {
            sql("INSERT INTO pending_claims (uuid, item_type, created_at) VALUES (?, ?, 0)", uuid("Steve"), claim);
        }
        run("join Steve");
        Player steve = console.server().getPlayerExact("Steve");
        // Nothing is handed over at join while the AuthMe login is still outstanding.
        assertNull(steve.getInventory().getItem(0));
        String out = run("Steve /login secret", "tick 20");
        assertTrue(out.contains("Steve> 🛒 You have claimed your offline purchase: DIAMOND!"), out);
        assertTrue(out.contains("Steve> 🎉 You have received a diamond armor set!"), out);
        assertEquals(Material.DIAMOND_BOOTS, steve.getInventory().getItem(4).getType());
        assertEquals(3, steve.getWorld().drops().get(0).getAmount());
        // A second login delivers nothing, so each claim row is removed once it has been handed
        // over.
        assertTrue(run("quit Steve", "join Steve", "Steve /login secret", "tick 20").lines().noneMatch(line -> line.contains("claimed")));
    }

    @Test
    void withoutAuthMeClaimsAreHandedOverOnJoin() throws ReflectiveOperationException {
        restartWithout("AuthMe");
        // With no login to wait for, the claim is delivered during the join itself.
        sql("INSERT INTO pending_claims (uuid, item_type, created_at) VALUES (?, ?, 0)", uuid("Steve"), "EMERALD");
        assertTrue(run("join Steve").contains("Steve> 🛒 You have claimed your offline purchase: EMERALD!"));
    }
}

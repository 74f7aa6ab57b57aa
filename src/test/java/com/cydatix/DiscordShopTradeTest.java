/*
 * Covers the Discord shop, sell, trade and punishment commands for two linked players: Steve, who
 * starts with 1000 coins, and Alex, who starts with ten emeralds in slot 0. Their Discord ids are
 * id-Steve and id-Alex. say sends as the player's linked id and then calls run with no lines
 * before returning the reply, so in-game effects can be checked next. Offline players are covered
 * by quitting, acting from Discord and rejoining. Trades go open, offer, both accept, then both
 * confirm, and any change in between clears the accepts.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Steve and Alex are linked as the Discord users id-Steve and id-Alex. */
class DiscordShopTradeTest extends StandInTest {

    @BeforeEach
    void twoLinkedPlayers() {
        run("join Steve", "join Alex", "eco Steve 1000", "give Alex EMERALD 10");
        link("Steve", "Alex");
    }

    private String say(String name, String text) {
        // The display name is the bare player name; channel 900, no role ids and no attachments
        // stay fixed.
        String reply = plugin().discordBotService().handleMessage("id-" + name, name, "900", List.of(), text, 0);
        run();
        return reply;
    }

    private Player player(String name) {
        // Reads the live player from the server, so assertions see the real inventory after each
        // command.
        return console.server().getPlayerExact(name);
    }

    @Test
    void shopListsItemsAndNeedsALink() {
        assertTrue(say("Steve", "!shop").contains("`Diamond`: buy 100, sell 50"));
        // Id 999 has no link, so even the item list is refused.
        assertTrue(plugin().discordBotService().handleMessage("999", "x", "900", List.of(), "!shop", 0).startsWith("❌ Link your Minecraft account first"));
    }

    @Test
    void buyDeliversOnlineAndQueuesClaimsOffline() {
        // The three diamonds land in slot 0 of the online buyer. A non-numeric quantity is
        // refused.
        assertTrue(say("Steve", "!buy diamond 3").startsWith("🛒 **Purchase Successful!** 3x Diamond"));
        assertEquals(3, player("Steve").getInventory().getItem(0).getAmount());
        assertEquals("❌ Quantity must be a positive integer.", say("Steve", "!buy diamond lots"));

        run("quit Steve");
        assertTrue(say("Steve", "!buy coal 2").startsWith("🛒 **Purchase Successful (Offline)!** 2x Coal queued."));
        String out = run("join Steve", "Steve /register pw pw", "tick 20", "Steve /bal");
        // The offline coal is delivered only after Steve rejoins, registers and 20 ticks pass.
        // 1000 − 3×100 − 680 leaves 20 for two coal, and slots 0 and 1 hold 3 + 2 = 5 items.
        assertTrue(out.contains("Steve> Steve's balance: 680.0"), out);
        assertEquals(5, player("Steve").getInventory().getItem(0).getAmount() + player("Steve").getInventory().getItem(1).getAmount());
    }

    @Test
    void sellTakesFromTheLiveOrTheSavedInventory() {
        // Emerald sells at 40 each (4 × 40 = 160), leaving 6 in slot 0. Asking for 7 is refused
        // and the reply names the count held.
        assertTrue(say("Alex", "!sell emerald 4").startsWith("💵 **Sale Successful!** Sold 4x Emerald for 160.0 coins."));
        assertEquals(6, player("Alex").getInventory().getItem(0).getAmount());
        assertTrue(say("Alex", "!sell emerald 7").startsWith("❌ You only have 6x Emerald"));

        run("quit Alex");
        // Offline, "all" sells the saved 6 emeralds for 240. Slot 0 is empty on rejoin, and the
        // balance is 160 + 240 = 400.
        assertTrue(say("Alex", "!sell emerald all").startsWith("💵 **Sale Successful (Offline)!** Sold 6x Emerald for 240.0 coins."));
        run("join Alex");
        assertNull(player("Alex").getInventory().getItem(0));
        assertTrue(run("Alex /bal").contains("Alex's balance: 400.0"));
    }

    @Test
    void aConfirmedTradeSwapsItemsAndCoins() {
        run("quit Alex");
        // The mention form <@id-Alex> resolves to the linked id. Because Alex is offline, his side
        // shows the saved inventory.
        assertTrue(say("Steve", "!trade <@id-Alex>").contains("Alex's Live Inventory (Offline)"));
        say("Steve", "!trade coins 100");
        assertTrue(say("Alex", "!trade add 0 4").contains("Alex offers: 4x EMERALD (Inventory Slot 0)"));
        say("Steve", "!trade accept");
        // Alex confirming while only Steve has accepted is refused.
        assertEquals("❌ Both sides must accept before confirming.", say("Alex", "!trade confirm"));
        say("Alex", "!trade accept");
        say("Alex", "!trade confirm");
        // Completion swaps 100 coins for 4 emeralds: Steve ends at 1000 − 100 = 900, and Alex ends
        // at 0 + 100 = 100 with 6 emeralds left.
        assertTrue(say("Steve", "!trade confirm").startsWith("✅ **Trade successfully completed!**"));
        assertEquals(4, player("Steve").getInventory().getItem(0).getAmount());
        String out = run("join Alex", "Alex /bal", "Steve /bal");
        assertTrue(out.contains("Alex's balance: 100.0") && out.contains("Steve's balance: 900.0"), out);
        assertEquals(6, player("Alex").getInventory().getItem(0).getAmount());
        // With the trade finished, "!trade cancel" finds no open trade and gets the unlinked-user
        // reply.
        assertTrue(say("Steve", "!trade cancel").startsWith("❌ That user has not linked"));
    }

    @Test
    void aTradedItemKeepsItsMetadata() {
        ItemStack named = new ItemStack(Material.DIAMOND, 2);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Heirloom");
        named.setItemMeta(meta);
        player("Steve").getInventory().setItem(0, named);
        player("Alex").getInventory().setItem(1, new ItemStack(Material.DIAMOND, 5));
        // The partner can also be named by the plain id. "add 0" with no amount offers the whole
        // stack of two.
        say("Steve", "!trade id-Alex");
        say("Steve", "!trade add 0");
        say("Steve", "!trade accept");
        say("Alex", "!trade accept");
        say("Steve", "!trade confirm");
        assertTrue(say("Alex", "!trade confirm").startsWith("✅ **Trade successfully completed!**"));
        // Alex's five plain diamonds stay five, so the named stack does not merge with them. It
        // lands in the first free slot, 2, and keeps its display name.
        assertEquals(5, player("Alex").getInventory().getItem(1).getAmount());
        assertTrue(named.isSimilar(player("Alex").getInventory().getItem(2)));
    }

    @Test
    void anyChangeClearsBothAcceptsAndAChangedSlotStopsTheTrade() {
        say("Steve", "!trade id-Alex");
        say("Alex", "!trade add 0");
        say("Steve", "!trade accept");
        say("Alex", "!trade accept");
        // Adding coins clears both accepts, so both must accept again before confirming.
        assertTrue(say("Steve", "!trade coins 5").contains("Steve offers: 5.0 coins\nAlex offers: 10x EMERALD (Inventory Slot 0)\n"));
        say("Steve", "!trade accept");
        say("Alex", "!trade accept");
        say("Steve", "!trade confirm");
        player("Alex").getInventory().getItem(0).setAmount(9);
        // Dropping Alex's stack to 9 between the two confirms fails the trade, and Steve's 1000
        // coins are untouched.
        assertTrue(say("Alex", "!trade confirm").startsWith("❌ Trade failed: Alex no longer has 10x EMERALD"));
        assertEquals(1000.0, plugin().discordBotService().economyGameService().balance(player("Steve")));
    }

    @Test
    void tradesAreRefusedForSelfUnlinkedBusyAndUnknownPlayers() {
        assertEquals("❌ You cannot trade with yourself.", say("Steve", "!trade id-Steve"));
        assertEquals("❌ That user has not linked a Minecraft account.", say("Steve", "!trade 999"));
        // Alex has no open trade, so "add E3" is read as a partner name and refused as unlinked.
        assertTrue(say("Alex", "!trade add E3").startsWith("❌ That user has not linked"));
        run("join Carl");
        link("Carl");
        run("quit Carl");
        sql("DELETE FROM offline_inventories");
        // Carl is linked but offline with every saved inventory deleted, so a trade with him
        // cannot open.
        assertTrue(say("Steve", "!trade id-Carl").startsWith("❌ Both players must be online or have a saved inventory"));
        say("Steve", "!trade id-Alex");
        // Inside the open trade, E3 is empty, an amount above the ten emeralds is refused, Carl
        // cannot open a trade with Alex, and cancel ends the trade.
        assertEquals("❌ That slot is empty.", say("Alex", "!trade add E3"));
        assertEquals("❌ Amount must be between 1 and 10.", say("Alex", "!trade add 0 11"));
        assertEquals("❌ That user is already in a trade.", say("Carl", "!trade id-Alex"));
        assertEquals("❌ Trade cancelled.", say("Alex", "!trade cancel"));
    }

    @Test
    void staffSeeAPlayersActivePunishments() throws IOException {
        // The mute is lifted again, so only the warning stays active.
        run("/mute Alex 10 spam", "/warn Alex rude", "/unmute Alex");
        assertEquals("❌ Only staff can look up punishments.", say("Steve", "!punishments Alex"));
        // Without an admin role the lookup is refused. Role 5, once configured and passed with the
        // message, grants it.
        configure("staff.admin-role-ids", List.of("5"));
        String reply = plugin().discordBotService().handleMessage("id-Steve", "Steve", "900", List.of("5"), "!punishments Alex", 0);
        assertEquals("⚖️ **Active punishments of Alex:**\nWARN: rude (by CONSOLE)", reply);
        run("/mute Alex 10 spam");
        reply = plugin().discordBotService().handleMessage("id-Steve", "Steve", "900", List.of("5"), "!punishments Alex", 0);
        // A fresh mute is listed with its expiry in Discord's <t:...> timestamp markup.
        assertTrue(reply.contains("\nMUTE: spam (by CONSOLE, until <t:"), reply);
    }
}

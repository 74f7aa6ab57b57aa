/*
 * Exercises the two-player trade window through console clicks, drags and closes: invitations, the
 * ready buttons, Alex's ender chest drawer, and refunds when a trade ends. Before each test both
 * players join with their own items (10 diamonds for Steve, 5 emeralds for Alex) and are linked,
 * since a trade needs links on both sides. open() sends an invitation and accepts it. In these
 * tests slot 45 is Steve's ready button, slot 53 is Alex's, and slot 52 opens Alex's ender chest
 * drawer.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Steve (side A) and Alex (side B); raw slot 81 is the first hotbar slot below the 54-slot window. */
class TradeWindowTest extends StandInTest {

    @BeforeEach
    void twoLinkedPlayers() {
        run("join Steve", "join Alex", "give Steve DIAMOND 10", "give Alex EMERALD 5");
        link("Steve", "Alex");
    }

    private Player player(String name) {
        return console.server().getPlayerExact(name);
    }

    private void open() {
        run("Steve /trade Alex", "Alex /trade accept");
    }

    @Test
    void invitesNeedTwoLinkedOnlinePlayers() {
        // Each line hits a different refusal: the target is unlinked, the target is the sender,
        // the name is offline, the sender is unlinked, or an accept comes with no invitation.
        assertTrue(run("join Carl", "Steve /trade Carl").contains("Steve> ❌ That player has not linked their Discord account to CydaTix."));
        assertTrue(run("Steve /trade Steve").contains("Steve> ❌ You cannot trade with yourself."));
        assertTrue(run("Steve /trade Zed").contains("Steve> ❌ That player is offline."));
        assertTrue(run("Carl /trade Steve").contains("Carl> ❌ You must link your Minecraft account to Discord first! Use /link"));
        assertTrue(run("Alex /trade accept").contains("Alex> ❌ You do not have any pending trade invitations."));
    }

    @Test
    void acceptNamesTheInviterWhenThereAreSeveral() {
        run("join Carl");
        link("Carl");
        // With two invitations pending, an accept without a name is refused; the proposal text
        // tells the player which name to give.
        String out = run("Steve /trade Alex", "Carl /trade Alex", "Alex /trade accept");
        assertTrue(out.contains("Alex> 🤝 Steve has sent you a trade proposal! [CLICK HERE TO ACCEPT] or type /trade accept Steve to start!"), out);
        assertTrue(out.contains("Alex> ❌ You have multiple pending trade invitations."), out);
        assertTrue(run("Alex /trade accept Carl").contains("Carl> 🤝 Alex accepted your trade request!"));
        // The window title names the inviter first.
        assertTrue(player("Carl").getOpenInventory().getTopInventory().getTitle().endsWith("Trade: Carl vs Alex"));
    }

    @Test
    void bothReadyButtonsSwapTheShiftClickedOffers() {
        open();
        // Shift-clicking slot 81 moves each player's hotbar stack into their own offer; Steve's
        // diamonds show at window slot 0 in Alex's view.
        run("click Steve 81 shift", "click Alex 81 shift");
        assertEquals(Material.DIAMOND, player("Alex").getOpenInventory().getTopInventory().getItem(0).getType());
        // Once both ready buttons are clicked the offers swap: Steve gets the emeralds in slot 0
        // and Alex the 10 diamonds, and the window closes.
        String out = run("click Steve 45", "click Alex 53");
        assertTrue(out.contains("Steve> 🤝 Trade successfully completed in-game!"), out);
        assertEquals(Material.EMERALD, player("Steve").getInventory().getItem(0).getType());
        assertEquals(10, player("Alex").getInventory().getItem(0).getAmount());
        assertFalse(player("Steve").hasWindowOpen());
    }

    @Test
    void anOfferChangeClearsBothReadyStatesAndTheOtherSideIsReadOnly() {
        open();
        // Alex's shift-click clears Steve's earlier ready state, so Alex's ready click alone
        // leaves the window open.
        run("click Steve 81 shift", "click Steve 45", "click Alex 81 shift", "click Alex 53");
        assertTrue(player("Steve").hasWindowOpen());
        // Slot 0 holds Steve's offer, and from Alex's side it is read-only, so the click picks
        // nothing up.
        run("click Alex 0");
        assertNull(player("Alex").getItemOnCursor());
        // The drag given 1 7 is refused and the 10 dirt stays on the cursor, while the drag given
        // 7 8 is accepted into Alex's offer.
        run("give Alex DIRT 10", "click Alex 81", "drag Alex 1 7");
        assertEquals(10, player("Alex").getItemOnCursor().getAmount());
        run("drag Alex 7 8", "click Alex 53");
        assertNull(player("Alex").getItemOnCursor());
        assertEquals(Material.DIAMOND, player("Alex").getOpenInventory().getTopInventory().getItem(0).getType());
        // Alex readied after his last change, so Steve's click completes the trade; the dirt lands
        // in Steve's slot 1.
        assertTrue(run("click Steve 45").contains("Trade successfully completed in-game!"));
        assertEquals(10, player("Steve").getInventory().getItem(1).getAmount());
    }

    @Test
    void theEnderChestDrawerAddsAnOffer() {
        player("Alex").getEnderChest().setItem(2, new ItemStack(Material.ENDER_PEARL, 16));
        open();
        // Clicking 52 opens the drawer, and clicking its slot 2 moves the 16 pearls into the offer
        // and returns Alex to the trade window.
        assertTrue(run("click Alex 52", "click Alex 2").contains("Alex> Added item from Ender Chest to trade offer."));
        assertNull(player("Alex").getEnderChest().getItem(2));
        assertTrue(player("Alex").getOpenInventory().getTopInventory().getTitle().contains("Trade"));
        run("click Steve 45", "click Alex 53");
        // Steve's diamonds still fill slot 0, so the pearls go to slot 1.
        assertEquals(16, player("Steve").getInventory().getItem(1).getAmount());
    }

    @Test
    void leavingTheDrawerEndsTheTradeAndAnEndedTradeClosesIt() {
        player("Alex").getEnderChest().setItem(2, new ItemStack(Material.ENDER_PEARL, 16));
        open();
        run("click Alex 81 shift", "click Alex 52");
        // Closing the drawer cancels the trade, and Alex's 5 emeralds are refunded.
        assertTrue(run("close Alex").contains("Steve> ❌ Trade cancelled. Items returned to inventory."));
        assertEquals(5, player("Alex").getInventory().getItem(0).getAmount());
        open();
        run("click Alex 81 shift");
        // Alex's first offered item shows at window slot 6.
        assertEquals(Material.EMERALD, player("Steve").getOpenInventory().getTopInventory().getItem(6).getType());

        // Steve closes while Alex is in the drawer; the trade ends, so Alex's click on slot 2 must
        // move nothing and Alex's window closes.
        run("click Alex 52", "close Steve", "click Alex 2");
        assertFalse(player("Alex").hasWindowOpen());
        assertEquals(16, player("Alex").getEnderChest().getItem(2).getAmount());
        assertEquals(5, player("Alex").getInventory().getItem(0).getAmount());

        open();
        // Quitting from the drawer also refunds the offer; the emeralds are there after rejoining
        // because the server keeps player data between sessions.
        run("click Alex 81 shift", "click Alex 52", "quit Alex", "join Alex");
        assertEquals(5, player("Alex").getInventory().getItem(0).getAmount());
    }

    @Test
    void closingOneSideRefundsBothOffers() {
        open();
        run("click Steve 81 shift", "click Alex 81 shift");
        String out = run("close Alex");
        assertTrue(out.contains("Steve> ❌ Trade cancelled. Items returned to inventory."), out);
        // Each player's offer goes back to their own slot 0, and the window closes for both sides.
        assertEquals(10, player("Steve").getInventory().getItem(0).getAmount());
        assertEquals(5, player("Alex").getInventory().getItem(0).getAmount());
        assertFalse(player("Steve").hasWindowOpen());
    }
}

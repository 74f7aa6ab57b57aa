/*
 * Checks two static helpers directly, on 45-slot inventories made without players. One is the
 * offline-inventory text format and its round trip; the other adds items to the main inventory and
 * returns what does not fit.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cydatix.database.repository.OfflineInventoryRepository;
import com.cydatix.service.TradeService;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class TradeServiceTest extends StandInTest {

    @Test
    void offlineInventoriesSurviveASerializeRoundTrip() {
        Inventory inventory = Bukkit.createInventory(null, 45, "saved");
        inventory.setItem(0, new ItemStack(Material.STONE, 64));
        inventory.setItem(40, new ItemStack(Material.DIAMOND_HELMET));
        String data = OfflineInventoryRepository.serialize(inventory);
        // Only filled slots are written, in slot order: slot 0 with 64 stone and slot 40 with one
        // helmet.
        assertEquals("0:STONE:64;40:DIAMOND_HELMET:1;", data);

        Inventory restored = Bukkit.createInventory(null, 45, "restored");
        restored.setItem(3, new ItemStack(Material.DIRT));
        // Slot 99 lies outside the 45 slots and "x" is not a number, so both entries must be
        // skipped. The dirt in slot 3 must be cleared, so that the result serializes back to the
        // original text.
        OfflineInventoryRepository.deserialize(data + "99:COAL:1;x:COAL:1;", restored);
        assertEquals(data, OfflineInventoryRepository.serialize(restored));
    }

    @Test
    void addItemToMainInventoryStacksFillsAndReturnsTheOverflow() {
        Inventory inventory = Bukkit.createInventory(null, 45, "main");
        for (int slot = 0; slot < 36; slot++) {
            inventory.setItem(slot, new ItemStack(Material.DIRT, 64));
        }
        inventory.setItem(5, new ItemStack(Material.COAL, 60));
        inventory.setItem(9, null);
        // Slots 0 to 35 hold dirt, except for 60 coal in slot 5 and an empty slot 9. Of the 140
        // coal, 4 top up slot 5, 64 fill slot 9, and the remaining 72 come back as overflow.
        Map<Integer, ItemStack> overflow = TradeService.addItemToMainInventory(inventory, new ItemStack(Material.COAL, 140));
        assertEquals(64, inventory.getItem(5).getAmount());
        assertEquals(64, inventory.getItem(9).getAmount());
        assertEquals(72, overflow.get(0).getAmount());
        // Slot 40 lies beyond the 36 main slots, so it stays empty even though there is overflow.
        assertNull(inventory.getItem(40));
    }
}

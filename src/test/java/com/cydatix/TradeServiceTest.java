package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydatix.database.repository.OfflineInventoryRepository;
import com.cydatix.service.TradeService;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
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
        assertEquals("0:STONE:64;40:DIAMOND_HELMET:1;", data);

        Inventory restored = Bukkit.createInventory(null, 45, "restored");
        restored.setItem(3, new ItemStack(Material.DIRT));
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
        Map<Integer, ItemStack> overflow = TradeService.addItemToMainInventory(inventory, new ItemStack(Material.COAL, 140));
        assertEquals(64, inventory.getItem(5).getAmount());
        assertEquals(64, inventory.getItem(9).getAmount());
        assertEquals(72, overflow.get(0).getAmount());
        assertNull(inventory.getItem(40));
    }

    @Test
    void executeTradeRefusesAnOfferWhoseSlotChanged() {
        run("join Steve", "join Alex", "give Steve DIAMOND 5");
        Player steve = console.server().getPlayerExact("Steve");
        Player alex = console.server().getPlayerExact("Alex");
        TradeService tradeService = new TradeService(plugin().offlineInventoryRepository(), null);
        TradeService.TradeSession session = tradeService.createSession("s1", "id-Steve", steve.getUniqueId(), "Steve", "id-Alex", alex.getUniqueId(), "Alex");
        session.offerA().add(new TradeService.TradeItem("inv", 0, Material.DIAMOND, 5));
        steve.getInventory().getItem(0).setAmount(4);
        String result = tradeService.executeTrade(session, plugin().discordBotService().economyGameService());
        assertTrue(result.startsWith("❌ Trade failed: Steve no longer has 5x DIAMOND (Inventory Slot 0)"), result);
        assertNull(alex.getInventory().getItem(0));
    }
}

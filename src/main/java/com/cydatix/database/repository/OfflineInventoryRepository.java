package com.cydatix.database.repository;

import com.cydatix.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The last known inventory and ender chest of each player, for trades and sales while they are
 * offline. needs_sync is 1 when the stored copy was changed offline and must be put back on the
 * next join.
 */
public final class OfflineInventoryRepository {

    private final DatabaseManager databaseManager;

    public OfflineInventoryRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public record OfflineInventory(UUID uuid, String inventoryData, String enderchestData, long updatedAt, int needsSync) {
    }

    /**
     * Null when nothing was ever saved for the player.
     */
    public OfflineInventory load(UUID uuid) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM offline_inventories WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }
                return new OfflineInventory(
                    uuid,
                    resultSet.getString("inventory_data"),
                    resultSet.getString("enderchest_data"),
                    resultSet.getLong("updated_at"),
                    resultSet.getInt("needs_sync")
                );
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to load offline inventory", exception);
        }
    }

    public void save(UUID uuid, String inventoryData, String enderchestData, int needsSync) {
        String sql = """
            INSERT INTO offline_inventories (uuid, inventory_data, enderchest_data, updated_at, needs_sync)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                inventory_data = excluded.inventory_data,
                enderchest_data = excluded.enderchest_data,
                updated_at = excluded.updated_at,
                needs_sync = excluded.needs_sync
            """;
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, inventoryData);
            statement.setString(3, enderchestData);
            statement.setLong(4, System.currentTimeMillis());
            statement.setInt(5, needsSync);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to save offline inventory", exception);
        }
    }

    /**
     * Writes each filled slot as "slot:MATERIAL:amount;", e.g. "0:STONE:64;5:DIRT:3;", the form
     * TradeService.parseOfflineInventory reads. Only material and amount are kept.
     */
    public static String serialize(Inventory inventory) {
        StringBuilder builder = new StringBuilder();
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack stack = contents[slot];
            if (stack != null && stack.getType() != Material.AIR) {
                builder.append(slot).append(':').append(stack.getType().name()).append(':').append(stack.getAmount()).append(';');
            }
        }
        return builder.toString();
    }

    /**
     * Replaces the inventory's contents with the stored slots. Entries that do not parse, or whose
     * slot lies outside the inventory, are skipped.
     */
    public static void deserialize(String data, Inventory inventory) {
        inventory.clear();
        for (com.cydatix.service.TradeService.TradeItem item : com.cydatix.service.TradeService.parseOfflineInventory(data, "inv")) {
            if (item.slot() >= 0 && item.slot() < inventory.getSize()) {
                inventory.setItem(item.slot(), new ItemStack(item.material(), item.amount()));
            }
        }
    }
}

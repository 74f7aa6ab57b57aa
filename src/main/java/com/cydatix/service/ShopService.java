/*
 * Runs a fixed-price item shop that trades between an economy balance and a Minecraft player's
 * inventory. Buying checks the balance, takes the cost, then either puts the items straight into
 * an online player's inventory (dropping what does not fit) or queues one pending claim per unit
 * for an offline player. Selling counts and removes items from the live inventory when the player
 * is online. When offline, it rebuilds a stored inventory copy into temporary inventories, sells
 * from that copy, pays out and writes the copy back. Every outcome, success or failure, comes back
 * to the caller as a message string.
 */
package com.cydatix.service;

import com.cydatix.database.repository.OfflineInventoryRepository;
import com.cydatix.database.repository.PendingClaimRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ShopService {

    private final EconomyGameService economyGameService;
    private final PendingClaimRepository pendingClaimRepository;
    private final OfflineInventoryRepository offlineInventoryRepository;

    public static final class ShopItem {
        private final String name;
        private final Material material;
        private final double buyPrice;
        private final double sellPrice;

        public ShopItem(String name, Material material, double buyPrice, double sellPrice) {
            this.name = name;
            this.material = material;
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
        }

        public String name() { return name; }
        public Material material() { return material; }
        public double buyPrice() { return buyPrice; }
        public double sellPrice() { return sellPrice; }
    }

    /**
     * Catalogue keyed by lowercase text, filled by register under both the display name and the
     * material name; for every default item those two keys are the same string, so each holds one
     * entry.
     */
    private final Map<String, ShopItem> items = new HashMap<>();

    public ShopService(
            EconomyGameService economyGameService,
            PendingClaimRepository pendingClaimRepository,
            OfflineInventoryRepository offlineInventoryRepository
    ) {
        this.economyGameService = economyGameService;
        this.pendingClaimRepository = pendingClaimRepository;
        this.offlineInventoryRepository = offlineInventoryRepository;
        // Fills the catalogue during construction so findItem works as soon as the service exists.
        registerDefaultItems();
    }

    private void registerDefaultItems() {
        register(new ShopItem("Diamond", Material.DIAMOND, 100.0, 50.0));
        register(new ShopItem("Emerald", Material.EMERALD, 80.0, 40.0));
        register(new ShopItem("Netherite_Ingot", Material.NETHERITE_INGOT, 500.0, 250.0));
        register(new ShopItem("Gold_Ingot", Material.GOLD_INGOT, 50.0, 25.0));
        register(new ShopItem("Iron_Ingot", Material.IRON_INGOT, 30.0, 15.0));
        register(new ShopItem("Coal", Material.COAL, 10.0, 5.0));
        register(new ShopItem("Cobblestone", Material.COBBLESTONE, 2.0, 1.0));
    }

    private void register(ShopItem item) {
        // A later item registered under an existing key replaces the earlier one.
        items.put(item.name().toLowerCase(), item);
        items.put(item.material().name().toLowerCase(), item);
    }

    /**
     * Returns the live map itself, so changes made through it alter what findItem can find.
     */
    public Map<String, ShopItem> items() {
        return items;
    }

    public ShopItem findItem(String name) {
        if (name == null) return null;
        // Lowercases then trims, so " DIAMOND " resolves to the key "diamond"; unknown names give
        // null just as a null name does.
        return items.get(name.toLowerCase().trim());
    }

    public String buyItem(UUID uuid, String itemName, int quantity) {
        if (quantity <= 0) {
            return "❌ Quantity must be a positive integer.";
        }

        ShopItem item = findItem(itemName);
        if (item == null) {
            return "❌ Item `" + itemName + "` is not available in the shop.";
        }

        // Total is unit price times quantity, e.g. 3 Netherite_Ingot at 500.0 costs 1500.0.
        double cost = item.buyPrice() * quantity;
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        double bal = economyGameService.balance(offlinePlayer);

        if (bal < cost) {
            // The %,.0f format rounds to whole coins with grouping, so 1500.0 prints as "1,500".
            return String.format("❌ You do not have enough coins. Total cost: %,.0f, your balance: %,.0f.", cost, bal);
        }

        // The charge is a deposit of the negated cost; the balance check above is a separate
        // earlier read, and items are only handed out after this call reports success.
        boolean success = economyGameService.deposit(offlinePlayer, -cost, "SHOP_BUY", "Bought " + quantity + "x " + item.name());
        if (!success) {
            return "❌ Transaction failed. Economy service error.";
        }

        Player onlinePlayer = Bukkit.getPlayer(uuid);
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            ItemStack stack = new ItemStack(item.material(), quantity);
            // addItem returns the stacks that found no room, so an empty map means everything
            // fitted.
            Map<Integer, ItemStack> overflow = onlinePlayer.getInventory().addItem(stack);
            if (!overflow.isEmpty()) {
                //Simply drop items at feet if inventory is full
                for (ItemStack overflowItem : overflow.values()) {
                    onlinePlayer.getWorld().dropItemNaturally(onlinePlayer.getLocation(), overflowItem);
                }
                onlinePlayer.sendMessage("🎒 Your inventory was full, so some items were dropped at your feet!");
            }
            // Unlike the shortfall message, the cost here is printed as a raw double, e.g.
            // "200.0".
            onlinePlayer.sendMessage("🛒 Bought " + quantity + "x " + item.name() + " for " + cost + " coins!");
            return "🛒 **Purchase Successful!** " + quantity + "x " + item.name() + " delivered directly to your inventory in-game.";
        } else {
            // Queue into PendingClaimRepository
            for (int i = 0; i < quantity; i++) {
                // Each claim stands for one unit, so buying 64 Coal inserts 64 claims, each
                // holding the material name "COAL".
                pendingClaimRepository.insertClaim(uuid, item.material().name());
            }
            return "🛒 **Purchase Successful (Offline)!** " + quantity + "x " + item.name() + " queued. Log in to claim your items!";
        }
    }

    public String sellItem(UUID uuid, String itemName, String amountStr) {
        ShopItem item = findItem(itemName);
        if (item == null) {
            return "❌ Item `" + itemName + "` is not tradeable in the shop.";
        }

        Player onlinePlayer = Bukkit.getPlayer(uuid);
        boolean online = onlinePlayer != null && onlinePlayer.isOnline();
        Inventory inventory;
        Inventory enderchest = null;
        OfflineInventoryRepository.OfflineInventory offlineInv = null;

        if (online) {
            inventory = onlinePlayer.getInventory();
        } else {
            // Load offline inventory
            offlineInv = offlineInventoryRepository.load(uuid);
            // Only the main inventory data must be non-blank; the ender chest data is passed to
            // deserialize without that check.
            if (offlineInv == null || offlineInv.inventoryData() == null || offlineInv.inventoryData().trim().isEmpty()) {
                return "❌ You do not have any saved offline inventory. Join the Minecraft server at least once to sync your inventory before selling.";
            }
            // These inventories have no holder and exist only in memory, so nothing done to them
            // is stored until the save further down.
            inventory = Bukkit.createInventory(null, 45, "Offline Inventory");
            enderchest = Bukkit.createInventory(null, 27, "Offline Enderchest");
            try {
                OfflineInventoryRepository.deserialize(offlineInv.inventoryData(), inventory);
                OfflineInventoryRepository.deserialize(offlineInv.enderchestData(), enderchest);
            } catch (Exception e) {
                // Returns before anything is counted, removed or paid, so a failed load changes
                // nothing.
                return "❌ Error loading your offline inventory: " + e.getMessage();
            }
        }

        // Count items
        int available = 0;
        // Only the main inventory is counted; the ender chest copy is never sold from and is
        // loaded only so it can be written back along with the inventory.
        for (ItemStack stack : inventory.getContents()) {
            if (stack != null && stack.getType() == item.material()) {
                available += stack.getAmount();
            }
        }

        if (available <= 0) {
            return "❌ You do not have any " + item.name() + " in your inventory.";
        }

        int toSell = 0;
        // Counting comes first, so a player holding none of the item gets that message even when
        // the amount text is invalid; amountStr must be non-null because it is trimmed.
        if ("all".equalsIgnoreCase(amountStr.trim())) {
            toSell = available;
        } else {
            try {
                toSell = Integer.parseInt(amountStr.trim());
            } catch (NumberFormatException e) {
                return "❌ Invalid amount. Enter a positive number or 'all'.";
            }
        }

        if (toSell <= 0) {
            return "❌ Amount to sell must be positive.";
        }

        if (toSell > available) {
            return "❌ You only have " + available + "x " + item.name() + " in your inventory (requested to sell: " + toSell + ").";
        }

        // Remove items
        int remaining = toSell;
        // Walks slots in order, clearing whole stacks and trimming the last one; e.g. selling 100
        // from stacks of 64, 64 and 10 clears the first slot (remaining 36) and sets the second to
        // 28.
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            if (stack != null && stack.getType() == item.material()) {
                int amt = stack.getAmount();
                if (amt <= remaining) {
                    remaining -= amt;
                    inventory.setItem(i, null);
                } else {
                    stack.setAmount(amt - remaining);
                    remaining = 0;
                }
                if (remaining <= 0) {
                    break;
                }
            }
        }

        // Pay user
        double payout = item.sellPrice() * toSell;
        OfflinePlayer targetPlayer = online ? onlinePlayer : Bukkit.getOfflinePlayer(uuid);
        boolean success = economyGameService.deposit(targetPlayer, payout, "SHOP_SELL", "Sold " + toSell + "x " + item.name());
        if (!success) {
            // rollback if economy fails
            inventory.addItem(new ItemStack(item.material(), toSell));
            return "❌ Transaction failed. Economy service error. Items refunded.";
        }

        if (online) {
            onlinePlayer.sendMessage(ChatColor.GREEN + "💵 Sold " + toSell + "x " + item.name() + " for " + payout + " coins!");
        } else {
            // Save offline inventory changes back to database
            try {
                // Both inventories are written back together, with the ender chest content exactly
                // as it was loaded.
                String serializedInv = OfflineInventoryRepository.serialize(inventory);
                String serializedEC = OfflineInventoryRepository.serialize(enderchest);
                offlineInventoryRepository.save(uuid, serializedInv, serializedEC, 1);
            } catch (Exception e) {
                // The stored inventory still holds the items, so the payout is taken back
                economyGameService.deposit(targetPlayer, -payout, "SHOP_SELL", "Sale of " + toSell + "x " + item.name() + " rolled back");
                return "❌ Sale failed: your offline inventory could not be saved, so the payout was taken back: " + e.getMessage();
            }
        }

        // The payout is shown as a raw double, e.g. "600.0".
        return "💵 **Sale Successful" + (online ? "" : " (Offline)") + "!** Sold " + toSell + "x " + item.name() + " for " + payout + " coins.";
    }
}

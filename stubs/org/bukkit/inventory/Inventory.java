// Stand-in for Bukkit's Inventory (no registry serves the Bukkit API): a fixed number of slots that stack
// and overflow as a server's do.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == org.bukkit.Material.AIR ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    /** The slots addItem fills: all of them here, the storage slots of a player's inventory. */
    protected int storageSize() {
        return slots.length;
    }

    /** Tops up similar stacks first, then fills empty slots; returns by argument index what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int left = item.getAmount();
            int max = item.getType().getMaxStackSize();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack existing = slots[slot];
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < max) {
                    int moved = Math.min(left, max - existing.getAmount());
                    existing.setAmount(existing.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(left, max));
                    slots[slot] = placed;
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }
}

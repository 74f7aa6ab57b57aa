// Stand-in for Bukkit's InventoryView (no registry serves the Bukkit API): the window a player sees, its top
// inventory above the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public record InventoryView(HumanEntity player, Inventory top, Inventory bottom) {
    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    /** Raw slots past the top address the player's inventory: its rows 9-35 first, then the hotbar 0-8. */
    public Inventory inventoryOf(int rawSlot) {
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int slotOf(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }
}

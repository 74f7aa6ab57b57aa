// Stand-in for Bukkit's HumanEntity (no registry serves the Bukkit API): who clicks or closes a window.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryView;

public interface HumanEntity {
    String getName();

    InventoryView getOpenInventory();
}

// Stand-in for Bukkit's InventoryAction (no registry serves the Bukkit API): the actions of a plain click,
// a shift-click and a double-click.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, PLACE_SOME, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR
}

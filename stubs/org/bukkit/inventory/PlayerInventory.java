// Stand-in for Bukkit's PlayerInventory (no registry serves the Bukkit API): 36 storage slots (0-8 the hotbar),
// then four armour slots and the off hand.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(41, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }
}

// Stand-in for a Bukkit World (no registry serves the Bukkit API): keeps the items dropped in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {
    private final List<ItemStack> drops = new ArrayList<>();

    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(item.clone());
        Bukkit.getServer().print("[world] " + item.getAmount() + "x " + item.getType() + " dropped near " + location.near());
    }

    public List<ItemStack> drops() {
        return drops;
    }
}

// Stand-in for Bukkit's Material (no registry serves the Bukkit API): the materials the project and its console use.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, NETHERITE_INGOT, ENDER_PEARL, ENDER_CHEST,
    GRAY_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    public int getMaxStackSize() {
        if (name().endsWith("_HELMET") || name().endsWith("_CHESTPLATE") || name().endsWith("_LEGGINGS") || name().endsWith("_BOOTS")) {
            return 1;
        }
        return this == ENDER_PEARL ? 16 : 64;
    }
}

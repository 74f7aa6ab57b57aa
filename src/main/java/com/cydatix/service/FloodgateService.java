/*
 * Answers whether a player joined through Floodgate and turns that answer into a Bedrock or Java
 * platform label. The constructor checks once whether the floodgate plugin is installed and
 * enabled. When it is not, every lookup returns false without touching its API. Otherwise the API
 * is reached by reflection on each call, so nothing here imports it. A failed lookup is logged as
 * a warning and counts as a Java player.
 */
package com.cydatix.service;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class FloodgateService {

    private final JavaPlugin plugin;
    private final boolean floodgatePresent;

    public FloodgateService(final JavaPlugin plugin) {
        this.plugin = plugin;
        final PluginManager pluginManager = plugin.getServer().getPluginManager();
        final Plugin floodgate = pluginManager.getPlugin("floodgate");
        // This value is fixed for the object's lifetime, so a Floodgate enabled later is not seen
        // by this instance.
        this.floodgatePresent = floodgate != null && floodgate.isEnabled();
    }

    public boolean isBedrockPlayer(final Player player) {
        if (player == null) {
            return false;
        }
        return isBedrockPlayer(player.getUniqueId());
    }

    public boolean isBedrockPlayer(final UUID uuid) {
        if (uuid == null || !floodgatePresent) {
            return false;
        }
        try {
            final Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            final Method getInstance = apiClass.getMethod("getInstance");
            final Object api = getInstance.invoke(null);
            final Method isFloodgatePlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
            final Object result = isFloodgatePlayer.invoke(api, uuid);
            // A null or non-Boolean result counts as false.
            return result instanceof Boolean value && value;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("Floodgate detected but API lookup failed: " + exception.getMessage());
            return false;
        }
    }

    public String playerPlatform(final Player player) {
        return isBedrockPlayer(player) ? "Bedrock" : "Java";
    }
}

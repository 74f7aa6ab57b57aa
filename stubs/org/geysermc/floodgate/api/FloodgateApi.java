// Stand-in for Floodgate's API (no registry serves Floodgate): a player who joined the stand-in server as
// Bedrock is a Floodgate player.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return Bukkit.getServer().isBedrock(uuid);
    }
}

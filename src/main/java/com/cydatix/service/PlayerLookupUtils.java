/*
 * Finds players by name while tolerating one leading '.', '_' or '*' on either the typed name or
 * the stored name. An online lookup returns null when nothing matches. An offline lookup always
 * returns an OfflinePlayer, and its last fallback is Bukkit's result for the name as typed.
 */
package com.cydatix.service;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlayerLookupUtils {

    private PlayerLookupUtils() {
    }

    public static Player getPlayerResilient(final String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Try exact match first
        Player exact = Bukkit.getPlayer(name);
        if (exact != null) {
            return exact;
        }
        // Strip Bedrock prefixes and try matching
        String cleanName = cleanBedrockName(name);
        // Both names are stripped and compared case-insensitively, so typing Steve finds an online
        // .steve. The first match in iteration order wins.
        for (Player online : Bukkit.getOnlinePlayers()) {
            String cleanOnline = cleanBedrockName(online.getName());
            if (cleanOnline.equalsIgnoreCase(cleanName)) {
                return online;
            }
        }
        return null;
    }

    public static OfflinePlayer getOfflinePlayerResilient(final String username) {
        if (username == null || username.isEmpty()) {
            // Null or empty input goes straight to Bukkit, with no fallback search.
            return Bukkit.getOfflinePlayer(username);
        }
        // Try exact match first
        OfflinePlayer exact = Bukkit.getOfflinePlayer(username);
        if (exact.hasPlayedBefore() || exact.isOnline()) {
            return exact;
        }
        // Try clean name match against known players
        String cleanName = cleanBedrockName(username);
        // This scans every known offline player, so the cost grows with the number of players who
        // have ever joined.
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            String offlineName = offlinePlayer.getName();
            if (offlineName != null && cleanBedrockName(offlineName).equalsIgnoreCase(cleanName)) {
                return offlinePlayer;
            }
        }
        // Try common Bedrock prefixes on the original string
        if (!username.startsWith(".") && !username.startsWith("_") && !username.startsWith("*")) {
            OfflinePlayer dotPrefixed = Bukkit.getOfflinePlayer("." + username);
            if (dotPrefixed.hasPlayedBefore() || dotPrefixed.isOnline()) {
                return dotPrefixed;
            }
            OfflinePlayer underscorePrefixed = Bukkit.getOfflinePlayer("_" + username);
            if (underscorePrefixed.hasPlayedBefore() || underscorePrefixed.isOnline()) {
                return underscorePrefixed;
            }
            OfflinePlayer starPrefixed = Bukkit.getOfflinePlayer("*" + username);
            if (starPrefixed.hasPlayedBefore() || starPrefixed.isOnline()) {
                return starPrefixed;
            }
        } else {
            // Input had a prefix, try without it
            OfflinePlayer noPrefix = Bukkit.getOfflinePlayer(cleanName);
            if (noPrefix.hasPlayedBefore() || noPrefix.isOnline()) {
                return noPrefix;
            }
        }
        // Return the exact match as fallback
        return exact;
    }

    /**
     * Removes only one leading marker, so ..Steve becomes .Steve, and null becomes empty text.
     */
    private static String cleanBedrockName(final String name) {
        if (name == null) {
            return "";
        }
        if (name.startsWith(".") || name.startsWith("*") || name.startsWith("_")) {
            return name.substring(1);
        }
        return name;
    }
}

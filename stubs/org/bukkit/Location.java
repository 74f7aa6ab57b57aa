// Stand-in for Bukkit's Location (no registry serves the Bukkit API): where a player stands, by name only.
package org.bukkit;

public record Location(String near) {
}

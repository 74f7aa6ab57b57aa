// Stand-in for Bukkit's Plugin (no registry serves the Bukkit API).
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}

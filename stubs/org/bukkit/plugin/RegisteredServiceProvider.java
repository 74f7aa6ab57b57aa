// Stand-in for Bukkit's RegisteredServiceProvider (no registry serves the Bukkit API).
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin) {
    public T getProvider() {
        return provider;
    }
}

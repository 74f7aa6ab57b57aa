// Stand-in for Bukkit's PluginManager (no registry serves the Bukkit API): plug-ins by name, and events handed
// to every @EventHandler method whose parameter takes them, in registration order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    /**
     * The plugin is ignored, so a disabled one may register; Bukkit throws instead.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so private handlers never run; Bukkit also takes
        // declared ones.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    public <T extends Event> T callEvent(T event) {
        for (Object[] handler : List.copyOf(handlers)) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                    System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler[0].getClass().getName() + ": " + cause);
                    cause.printStackTrace();
                }
            }
        }
        return event;
    }
}

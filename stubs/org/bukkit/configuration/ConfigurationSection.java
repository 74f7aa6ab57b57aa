// Stand-in for Bukkit's configuration (no registry serves the Bukkit API): YAML values read with SnakeYAML,
// each missing path answered from the bundled defaults, then from the caller's default.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigurationSection {
    private final Map<?, ?> values;
    private final ConfigurationSection defaults;

    public ConfigurationSection(Map<?, ?> values, ConfigurationSection defaults) {
        this.values = values == null ? Map.of() : values;
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object current = values;
        for (String key : path.split("\\.")) {
            current = current instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return current == null && defaults != null ? defaults.get(path) : current;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> value) {
            // Every item, even null or a map, is kept as text, while Bukkit keeps only strings and
            // primitive wrappers.
            value.forEach(item -> list.add(String.valueOf(item)));
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // The new section gets no defaults, so its missing keys give the caller's default;
        // Bukkit's sections still fall back to the matching defaults.
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map, null) : null;
    }
}

// Stand-in for Bukkit's configuration API, written for this project from the plugin's own calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory: an ordered map whose section values are nested MemorySections.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** Copies a parsed YAML map in; nested maps become sections, maps inside lists stay maps. */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                MemorySection section = new MemorySection();
                section.fill(nested);
                value = section;
            }
            map.put(String.valueOf(entry.getKey()), value);
        }
    }

    /** The values as plain nested maps, ready to be written as YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return out;
    }

    /**
     * An empty path looks up the key "" here, whereas Bukkit's get("") returns this section
     * itself.
     */
    private Object value(String path) {
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection child)) {
                return null;
            }
            section = child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return value(path) != null;
    }

    @Override
    public boolean isList(String path) {
        return value(path) instanceof List;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = value(path);
        // Sections and lists yield def here; Bukkit's getString returns their toString instead.
        return val == null || val instanceof ConfigurationSection || val instanceof List || val instanceof Map
                ? def : val.toString();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return value(path) instanceof Boolean val ? val : def;
    }

    @Override
    public int getInt(String path) {
        // Fixed fallback of 0 here; Bukkit's one-argument getters first try the root
        // configuration's defaults.
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return value(path) instanceof Number val ? val.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return value(path) instanceof Number val ? val.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return value(path) instanceof Number val ? val.doubleValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (value(path) instanceof List<?> list) {
            for (Object item : list) {
                // Any other item, such as a date, is turned into text here; Bukkit keeps only
                // strings and primitive wrappers.
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (value(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> itemMap) {
                    out.add(itemMap);
                }
            }
        }
        return out;
    }

    @Override
    public List<?> getList(String path) {
        return value(path) instanceof List<?> list ? list : null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return value(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (section.map.get(parts[i]) instanceof MemorySection child) {
                section = child;
            } else if (value == null) {
                return;
            } else {
                MemorySection child = new MemorySection();
                section.map.put(parts[i], child);
                section = child;
            }
        }
        if (value == null) {
            section.map.remove(parts[parts.length - 1]);
        } else {
            section.map.put(parts[parts.length - 1], value);
        }
    }
}

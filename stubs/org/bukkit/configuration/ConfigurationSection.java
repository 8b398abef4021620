// Stand-in for Bukkit's configuration API, written for this project from the plugin's own calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by paths that use '.' between keys.
 */
public interface ConfigurationSection {

    /** Own keys in insertion order, or every nested path when deep is true. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isList(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    List<?> getList(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** Stores the value at the path, creating sections on the way; null removes the key. */
    void set(String path, Object value);
}

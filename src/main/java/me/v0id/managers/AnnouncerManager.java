/*
 * Loads announcer.yml from the data folder, copying the bundled file or creating an empty one if
 * it is missing. For each of five modules (chat, actionbar, title, bossbar, toast), it exposes an
 * enabled flag, a delay converted from seconds to ticks and a message list. Every getter reads the
 * loaded configuration on each call, so values change after reload, which re-reads the same file
 * and logs each module's status through debugLog.
 */
package me.v0id.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.v0id.V0idChat;
import me.v0id.utils.Reloadable;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Announcer Manager
 * Loads announcer.yml and exposes the settings of each announcement module.
 */
public class AnnouncerManager implements Reloadable {

    private final V0idChat plugin;
    private File announcerFile;
    private FileConfiguration announcerConfig;

    public AnnouncerManager(V0idChat plugin) {
        this.plugin = plugin;
        loadAnnouncer();
    }

    private void loadAnnouncer() {
        // The data folder must exist before the file path inside it is resolved and created.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        announcerFile = new File(plugin.getDataFolder(), "announcer.yml");
        if (!announcerFile.exists()) {
            try {
                // Copy from resources if it exists
                plugin.saveResource("announcer.yml", false);
            } catch (IllegalArgumentException e) {
                // If it doesn't exist in resources, just create an empty file
                try {
                    // Without a bundled resource, an empty file is created. Loading it gives an
                    // empty configuration, so every module reports disabled through its false
                    // default.
                    announcerFile.createNewFile();
                } catch (Exception ex) {
                    plugin.getLogger().warning("Could not create announcer.yml: " + ex.getMessage());
                }
            }
        }
        announcerConfig = YamlConfiguration.loadConfiguration(announcerFile);
        plugin.debugLog("Announcer configuration loaded.");
    }

    @Override
    public void reload() {
        // reload only re-reads the path chosen at construction; it does not re-copy the bundled
        // default.
        announcerConfig = YamlConfiguration.loadConfiguration(announcerFile);
        plugin.debugLog("Announcer configuration reloaded.");
        plugin.debugLog("File Path: " + announcerFile.getAbsolutePath());
        plugin.debugLog("Last Modified: " + new Date(announcerFile.lastModified()));
        plugin.debugLog("--- Module Statuses ---");
        // The delays are logged in seconds, unlike the getters, which return ticks.
        plugin.debugLog("Chat: " + isChatEnabled()
                + " (Delay: " + announcerConfig.getLong("chat.delay", 60L) + " seconds)");
        plugin.debugLog("Actionbar: " + isActionbarEnabled()
                + " (Delay: " + announcerConfig.getLong("actionbar.delay", 30L) + " seconds)");
        plugin.debugLog("Title: " + isTitleEnabled()
                + " (Delay: " + announcerConfig.getLong("title.delay", 120L) + " seconds)");
        plugin.debugLog("Bossbar: " + isBossbarEnabled()
                + " (Delay: " + announcerConfig.getLong("bossbar.delay", 180L) + " seconds)");
        plugin.debugLog("Toast: " + isToastEnabled()
                + " (Delay: " + announcerConfig.getLong("toast.delay", 300L) + " seconds)");
        plugin.debugLog("-----------------------");
    }

    // Chat Module
    public boolean isChatEnabled() {
        return announcerConfig.getBoolean("chat.enabled", false);
    }

    public long getChatDelay() {
        // Seconds are converted to ticks at 20 per second: the default of 60 gives 1200 ticks.
        return announcerConfig.getLong("chat.delay", 60L) * 20L;
    }

    /**
     * Each announcement is itself a list of lines, so one announcement can span several chat
     * lines.
     */
    public List<List<String>> getChatMessages() {
        List<List<String>> messages = new ArrayList<>();
        ConfigurationSection section = announcerConfig
                .getConfigurationSection("chat.messages");

        if (section == null) {
            // fallback to old style just in case it isn't a section
            List<String> oldList = announcerConfig.getStringList("chat.messages");
            for (String msg : oldList) {
                messages.add(Collections.singletonList(msg));
            }
            return messages;
        }

        List<String> keys = new ArrayList<>(section.getKeys(false));
        // Try to sort keys numerically if possible so order matches 1, 2, 3...
        try {
            // Numeric keys are compared as numbers, so "1", "10", "2" sort as 1, 2, 10. Mixed
            // numeric and non-numeric pairs fall back to string comparison. If the sort throws,
            // the keys are sorted as plain strings, giving "1", "10", "2".
            keys.sort((a, b) -> {
                try {
                    return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
                } catch (NumberFormatException e) {
                    return a.compareTo(b);
                }
            });
        } catch (Exception ignored) {
            Collections.sort(keys);
        }

        for (String key : keys) {
            // A list value becomes a multi-line announcement, and any other value becomes a single
            // line.
            if (section.isList(key)) {
                messages.add(section.getStringList(key));
            } else {
                messages.add(Collections.singletonList(section.getString(key)));
            }
        }
        return messages;
    }

    // Actionbar Module
    public boolean isActionbarEnabled() {
        return announcerConfig.getBoolean("actionbar.enabled", false);
    }

    public long getActionbarDelay() {
        return announcerConfig.getLong("actionbar.delay", 30L) * 20L;
    }

    public List<Map<String, Object>> getActionbarMessages() {
        // getList keeps the raw entries, so plain strings and maps can be mixed in the same list.
        List<?> rawList = announcerConfig.getList("actionbar.messages");
        List<Map<String, Object>> result = new ArrayList<>();
        if (rawList == null)
            return result;

        for (Object item : rawList) {
            // A plain string is wrapped as a map with a "text" key, so every result has the same
            // map shape.
            if (item instanceof String str) {
                // Plain-text string entry
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("text", str);
                result.add(map);
            } else if (item instanceof Map<?, ?> rawMap) {
                // Map entry, copied with string keys
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                    // Keys are converted with String.valueOf because YAML keys can be non-strings
                    // such as numbers. LinkedHashMap keeps the original key order. Entries that
                    // are neither strings nor maps are skipped.
                    map.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                result.add(map);
            }
        }
        return result;
    }

    // Title Module
    public boolean isTitleEnabled() {
        return announcerConfig.getBoolean("title.enabled", false);
    }

    public long getTitleDelay() {
        // The default of 120 seconds gives 2400 ticks.
        return announcerConfig.getLong("title.delay", 120L) * 20L;
    }

    public List<Map<?, ?>> getTitleMessages() {
        // getMapList returns only the entries that are maps; other items in the list are left out.
        return announcerConfig.getMapList("title.messages");
    }

    // Bossbar Module
    public boolean isBossbarEnabled() {
        return announcerConfig.getBoolean("bossbar.enabled", false);
    }

    public long getBossbarDelay() {
        // The default of 180 seconds gives 3600 ticks.
        return announcerConfig.getLong("bossbar.delay", 180L) * 20L;
    }

    public List<Map<?, ?>> getBossbarMessages() {
        return announcerConfig.getMapList("bossbar.messages");
    }

    // Toast Module
    public boolean isToastEnabled() {
        return announcerConfig.getBoolean("toast.enabled", false);
    }

    public long getToastDelay() {
        // The default of 300 seconds gives 6000 ticks.
        return announcerConfig.getLong("toast.delay", 300L) * 20L;
    }

    public List<Map<?, ?>> getToastMessages() {
        return announcerConfig.getMapList("toast.messages");
    }
}

/*
 * Loads the chat color presets from chatformats.yml, keeps each player's chosen preset name, and
 * resolves the start and end strings placed around a player's message. reload reads the module
 * flag, copies the bundled file if it is absent, and rebuilds the preset map. Player choices live
 * in a concurrent cache: preloadPlayer fills it from the database manager, and setPlayerPreset and
 * clearPlayerPreset change it at once, then write to the database asynchronously. Lookups fall
 * back to the preset named by default-configuration, then to an empty string.
 */
package me.v0id.managers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.v0id.V0idChat;
import me.v0id.models.ChatColorPreset;
import me.v0id.utils.Reloadable;
import me.v0id.utils.SchedulerUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ChatColorManager implements Reloadable {

    private final V0idChat plugin;
    private final Map<String, ChatColorPreset> presets = new HashMap<>();
    /**
     * Holds only players with a stored or chosen preset; a missing entry means the
     * default-configuration preset applies.
     */
    private final Map<UUID, String> playerCache = new ConcurrentHashMap<>();
    private File configFile;
    private FileConfiguration config;
    private boolean enabled;

    public ChatColorManager(V0idChat plugin) {
        this.plugin = plugin;
        // Reloading here makes the presets usable as soon as the constructor returns.
        reload();
    }

    @Override
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("modules.chat-color", true);
        // Clearing first means presets deleted from the file vanish on reload; if the section is
        // missing, the map stays empty.
        presets.clear();

        configFile = new File(plugin.getDataFolder(), "chatformats.yml");

        if (!configFile.exists()) {
            // With false, saveResource never overwrites a file that exists.
            plugin.saveResource("chatformats.yml", false);
        }

        config = YamlConfiguration.loadConfiguration(configFile);
        loadPresets();
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void loadPresets() {
        ConfigurationSection section = config.getConfigurationSection("chat-color-presets");
        if (section == null) return;

        // Each top-level key but default-configuration becomes one preset. A missing start, end or
        // permission field is read as an empty string.
        for (String key : section.getKeys(false)) {
            if (key.equals("default-configuration")) continue;
            String start = section.getString(key + ".chatcolor-start", "");
            String end = section.getString(key + ".chatcolor-end", "");
            String perm = section.getString(key + ".permission", "");

            presets.put(key, new ChatColorPreset(key, start, end, perm));
        }
    }

    public Map<String, ChatColorPreset> getAllPresets() {
        // Returns a copy, so callers cannot change the stored presets.
        return new HashMap<>(presets);
    }

    public ChatColorPreset getPreset(String name) {
        return presets.get(name);
    }

    public Map<String, ChatColorPreset> getAvailablePresets(Player player) {
        Map<String, ChatColorPreset> available = new HashMap<>();
        for (Map.Entry<String, ChatColorPreset> entry : presets.entrySet()) {
            if (player.hasPermission(entry.getValue().getPermission())) {
                available.put(entry.getKey(), entry.getValue());
            }
        }
        return available;
    }

    public void preloadPlayer(UUID uuid) {
        String color = plugin.getDatabaseManager().getPlayerChatColor(uuid);
        // A null result leaves the cache untouched, so the player keeps the default.
        if (color != null) {
            playerCache.put(uuid, color);
        }
    }

    public String getPlayerPreset(UUID uuid) {
        return playerCache.get(uuid);
    }

    public void setPlayerPreset(UUID uuid, String presetName) {
        if (presetName != null) {
            playerCache.put(uuid, presetName);
        } else {
            playerCache.remove(uuid);
        }
        // The cache is updated before the async write, so lookups see the new choice at once; a
        // null name both drops the entry and stores null.
        SchedulerUtils.runAsync(plugin, () -> plugin.getDatabaseManager().setPlayerChatColor(uuid, presetName));
    }

    public void clearPlayerPreset(UUID uuid) {
        playerCache.remove(uuid);
        SchedulerUtils.runAsync(plugin, () -> plugin.getDatabaseManager().setPlayerChatColor(uuid, null));
    }

    public void clearPlayerCache(UUID uuid) {
        // Only drops the in-memory entry; the stored choice is kept.
        playerCache.remove(uuid);
    }

    public String getChatColorStart(UUID uuid) {
        String presetName = getPlayerPreset(uuid);
        if (presetName == null) {
            // With no cached name and default-configuration set to rainbow, the rainbow preset is
            // used; if that name matches no preset, the result is "".
            presetName = config.getString("chat-color-presets.default-configuration");
        }
        if (presetName != null) {
            ChatColorPreset preset = getPreset(presetName);
            if (preset != null) return preset.getChatColorStart();
        }
        return "";
    }

    public String getChatColorEnd(UUID uuid) {
        String presetName = getPlayerPreset(uuid);
        if (presetName == null) {
            presetName = config.getString("chat-color-presets.default-configuration");
        }
        if (presetName != null) {
            ChatColorPreset preset = getPreset(presetName);
            if (preset != null) return preset.getChatColorEnd();
        }
        return "";
    }
}

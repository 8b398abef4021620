/*
 * Builds the tagged display string for a player's name from presets in chatformats.yml and from
 * each player's chosen preset, which is kept in memory and saved through the database manager. The
 * constructor runs reload, so presets are loaded before any lookup. A player's choice is only seen
 * after preloadPlayer or setPlayerPreset has put it in the cache. formatNickname tries, in order,
 * the player's preset, the configured default preset, the LuckPerms primary group format, the
 * group section's "default" entry, and finally plain white.
 */
package me.v0id.managers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.v0id.V0idChat;
import me.v0id.models.NickColorPreset;
import me.v0id.utils.Reloadable;
import me.v0id.utils.SchedulerUtils;

import net.luckperms.api.model.user.User;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class NickColorManager implements Reloadable {
    private final V0idChat plugin;
    private final Map<String, NickColorPreset> presets = new HashMap<>();
    /**
     * Maps a player UUID to a preset name; no entry means no personal choice, so formatNickname
     * moves on to its fallbacks.
     */
    private final Map<UUID, String> playerCache = new ConcurrentHashMap<>();
    private File configFile;
    private FileConfiguration config;
    private boolean enabled;

    public NickColorManager(V0idChat plugin) {
        this.plugin = plugin;
        reload();
    }

    @Override
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("modules.nick-color", true);
        // Clearing first drops presets removed from the file; playerCache is kept, so a cached
        // name whose preset is gone makes getPreset return null and formatting falls through to
        // the defaults.
        presets.clear();
        configFile = new File(plugin.getDataFolder(), "chatformats.yml");
        if (!configFile.exists()) {
            // Copies the bundled file only when none exists; false means an existing file is never
            // overwritten.
            plugin.saveResource("chatformats.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
        loadPresets();
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void loadPresets() {
        ConfigurationSection section = config.getConfigurationSection("nick-color-presets");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            // default-configuration names the default preset; it is no preset itself.
            if (key.equals("default-configuration")) continue;
            // A missing format or permission becomes an empty string rather than null.
            String format = section.getString(key + ".format", "");
            String perm = section.getString(key + ".permission", "");
            presets.put(key, new NickColorPreset(key, format, perm));
        }
    }

    public Map<String, NickColorPreset> getAllPresets() {
        // Returns a copy, so callers cannot add or remove entries in the live map.
        return new HashMap<>(presets);
    }

    public String formatNickname(Player player) {
        String presetName = getPlayerPreset(player.getUniqueId());
        if (presetName != null) {
            NickColorPreset preset = getPreset(presetName);
            if (preset != null) return preset.getFormat().replace("{player}", player.getName());
        }
        // default-configuration holds a preset name, looked up in the same presets map as a
        // player's choice.
        String defaultPreset = config.getString("nick-color-presets.default-configuration");
        if (defaultPreset != null) {
            NickColorPreset preset = getPreset(defaultPreset);
            if (preset != null) return preset.getFormat().replace("{player}", player.getName());
        }
        ConfigurationSection defaults = config.getConfigurationSection("nick-color-group-defaults");
        // Group formats are read only when both preset steps found nothing and LuckPerms is
        // present; a null user skips straight to the "default" group entry.
        if (defaults != null && plugin.getLuckPerms() != null) {
            User user = plugin.getLuckPerms().getUserManager().getUser(player.getUniqueId());
            if (user != null) {
                String primaryGroup = user.getPrimaryGroup();
                if (defaults.contains(primaryGroup + ".format")) {
                    return defaults.getString(primaryGroup + ".format").replace("{player}", player.getName());
                }
            }
            if (defaults.contains("default.format")) {
                return defaults.getString("default.format").replace("{player}", player.getName());
            }
        }
        return "<white>" + player.getName();
    }

    public NickColorPreset getPreset(String name) {
        return presets.get(name);
    }

    public Map<String, NickColorPreset> getAvailablePresets(Player player) {
        Map<String, NickColorPreset> available = new HashMap<>();
        for (Map.Entry<String, NickColorPreset> entry : presets.entrySet()) {
            if (player.hasPermission(entry.getValue().getPermission())) {
                available.put(entry.getKey(), entry.getValue());
            }
        }
        return available;
    }

    public void preloadPlayer(UUID uuid) {
        String color = plugin.getDatabaseManager().getPlayerNickColor(uuid);
        // A null result leaves no entry, so the player gets the fallback chain.
        if (color != null) playerCache.put(uuid, color);
    }

    public String getPlayerPreset(UUID uuid) {
        return playerCache.get(uuid);
    }

    public void clearPlayerPreset(UUID uuid) {
        playerCache.remove(uuid);
        // The cache entry is removed at once, so formatting switches to the fallbacks before the
        // asynchronous database write of null finishes.
        SchedulerUtils.runAsync(plugin, () -> plugin.getDatabaseManager().setPlayerNickColor(uuid, null));
    }

    public void setPlayerPreset(UUID uuid, String presetName) {
        if (presetName != null) {
            playerCache.put(uuid, presetName);
        } else {
            playerCache.remove(uuid);
        }
        SchedulerUtils.runAsync(plugin, () -> plugin.getDatabaseManager().setPlayerNickColor(uuid, presetName));
    }

    /**
     * Drops only the in-memory entry; the stored choice stays in the database for a later
     * preloadPlayer.
     */
    public void clearPlayerCache(UUID uuid) {
        playerCache.remove(uuid);
    }
}

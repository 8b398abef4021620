/*
 * Loads chat format definitions from chatformats.yml in the plugin data folder and turns each
 * entry of its "formats" list into a ChatFormat. The constructor creates the file from the bundled
 * resource, or as an empty file, and then parses it, so formats are ready as soon as the object
 * exists. reload re-reads the same file and rebuilds the list in place. Callers read a sorted copy
 * through getFormats and an enabled flag from the same YAML.
 */
package me.v0id.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.v0id.V0idChat;
import me.v0id.models.ChatFormat;
import me.v0id.utils.Reloadable;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager implements Reloadable {

    private final V0idChat plugin;
    private File formatsFile;
    private FileConfiguration formatsConfig;
    /**
     * Cleared and refilled on every parse; it is never handed out directly.
     */
    private List<ChatFormat> chatFormats;

    public ConfigManager(V0idChat plugin) {
        this.plugin = plugin;
        this.chatFormats = new ArrayList<>();
        loadConfig();
    }

    private void loadConfig() {
        // The data folder must exist before saveResource or createNewFile can write into it.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        formatsFile = new File(plugin.getDataFolder(), "chatformats.yml");
        if (!formatsFile.exists()) {
            try {
                // Passing false means an existing file is never overwritten, although this only
                // runs when the file is missing.
                plugin.saveResource("chatformats.yml", false);
            } catch (Exception e) {
                plugin.debugLog("Could not save chatformats.yml resource: " + e.getMessage());
                // Fall back to an empty file when the bundled resource can't be saved
                try {
                    if (formatsFile.createNewFile()) {
                        plugin.debugLog("Created empty chatformats.yml file");
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("Failed to create chatformats.yml: " + ex.getMessage());
                }
            }
        }

        formatsConfig = YamlConfiguration.loadConfiguration(formatsFile);

        parseFormats();
    }

    private void parseFormats() {
        // Clearing first keeps a reload from appending duplicates of the previous formats.
        chatFormats.clear();
        
        List<Map<?, ?>> formatsList = formatsConfig.getMapList("formats");
        // A missing "formats" key, a non-list value or an empty list all give an empty result.
        // This includes the empty fallback file, and each case leaves just the built-in default
        // format.
        if (formatsList.isEmpty()) {
            plugin.getLogger().log(Level.WARNING, "Could not find 'formats' section in chatformats.yml, using default.");
            addDefaultFormats();
            return;
        }

        for (Map<?, ?> formatMap : formatsList) {
            // Values of the wrong type become null, or 0 for priority. A numeric priority is
            // truncated, so 2.7 becomes 2.
            String name = (formatMap.get("name") instanceof String) ? (String) formatMap.get("name") : null;
            String format = (formatMap.get("format") instanceof String) ? (String) formatMap.get("format") : null;
            int priority = (formatMap.get("priority") instanceof Number) ? ((Number) formatMap.get("priority")).intValue() : 0;

            // Hover
            List<String> hoverName = null;
            List<String> hoverPrefix = null;
            List<String> hoverMessage = null;
            // Each hover part may be a single string or a list. Any part that is absent stays
            // null.
            if (formatMap.containsKey("hover") && formatMap.get("hover") instanceof Map) {
                Map<?, ?> hoverMap = (Map<?, ?>) formatMap.get("hover");
                hoverName = getSafeStringList(hoverMap, "name");
                hoverPrefix = getSafeStringList(hoverMap, "prefix");
                hoverMessage = getSafeStringList(hoverMap, "message");
            }

            // Click
            String clickNameAction = null;
            String clickNameValue = null;
            String clickPrefixAction = null;
            String clickPrefixValue = null;
            String clickMessageAction = null;
            String clickMessageValue = null;
            // Each clickable part (name, prefix, message) takes an action and a value. Each one is
            // kept only if it is a string.
            if (formatMap.containsKey("click") && formatMap.get("click") instanceof Map) {
                Map<?, ?> clickMap = (Map<?, ?>) formatMap.get("click");
                
                if (clickMap.containsKey("name") && clickMap.get("name") instanceof Map) {
                    Map<?, ?> nameMap = (Map<?, ?>) clickMap.get("name");
                    clickNameAction = (nameMap.get("action") instanceof String) ? (String) nameMap.get("action") : null;
                    clickNameValue = (nameMap.get("value") instanceof String) ? (String) nameMap.get("value") : null;
                }
                
                if (clickMap.containsKey("prefix") && clickMap.get("prefix") instanceof Map) {
                    Map<?, ?> prefixMap = (Map<?, ?>) clickMap.get("prefix");
                    clickPrefixAction = (prefixMap.get("action") instanceof String) ? (String) prefixMap.get("action") : null;
                    clickPrefixValue = (prefixMap.get("value") instanceof String) ? (String) prefixMap.get("value") : null;
                }
                
                if (clickMap.containsKey("message") && clickMap.get("message") instanceof Map) {
                    Map<?, ?> messageMap = (Map<?, ?>) clickMap.get("message");
                    clickMessageAction = (messageMap.get("action") instanceof String) ? (String) messageMap.get("action") : null;
                    clickMessageValue = (messageMap.get("value") instanceof String) ? (String) messageMap.get("value") : null;
                }
            }

            // Only entries with a name and a non-empty format are kept. A rejected entry is logged
            // with its name, which may print as null, and the remaining entries still load.
            if (name != null && format != null && !format.isEmpty()) {
                chatFormats.add(new ChatFormat(
                    name, format, priority,
                    hoverName, hoverPrefix, hoverMessage,
                    clickNameAction, clickNameValue,
                    clickPrefixAction, clickPrefixValue,
                    clickMessageAction, clickMessageValue
                ));
            } else {
                plugin.getLogger().log(Level.WARNING, "Invalid chat format: " + name);
            }
        }

        // The order comes from ChatFormat's natural ordering, applied once per parse.
        Collections.sort(chatFormats);
        plugin.debugLog(chatFormats.size() + " chat formats loaded.");
    }

    /**
     * A single string is wrapped as a one-element immutable list, and list items are converted
     * with toString with nulls skipped. For example, "a" gives ["a"] and [1, null, "b"] gives
     * ["1", "b"]. Any other type, or a missing key, gives null.
     */
    private List<String> getSafeStringList(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value instanceof String) {
            return Collections.singletonList((String) value);
        } else if (value instanceof List<?>) {
            List<String> result = new ArrayList<>();
            for (Object o : (List<?>) value) {
                if (o != null) {
                    result.add(o.toString());
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Used only when the formats list is empty. The default has priority 0 and no hover or click
     * actions.
     */
    private void addDefaultFormats() {
        chatFormats.add(new ChatFormat(
            "default",
            "<gray>%player% » <white>%message%",
            0,
            null, null, null,
            null, null,
            null, null,
            null, null
        ));
    }

    @Override
    public void reload() {
        // Reuses the File chosen in loadConfig and does not copy the bundled resource again.
        formatsConfig = YamlConfiguration.loadConfiguration(formatsFile);
        parseFormats();
    }

    public boolean isChatFormatEnabled() {
        // Read from chatformats.yml, not the main config. It is true when settings.enabled is
        // absent and follows the latest reload.
        return formatsConfig.getBoolean("settings.enabled", true);
    }

    public List<ChatFormat> getFormats() {
        // Returns a fresh copy, so callers can modify or keep the list without affecting the
        // parsed formats.
        return new ArrayList<>(chatFormats);
    }
}

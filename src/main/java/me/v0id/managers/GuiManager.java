/*
 * Reads menus.yml into a map of menu layouts keyed by top-level id, copying the bundled file first
 * when none exists, and carries out the configured action strings of a clicked item. reload
 * rebuilds the map from scratch and places each item by its slot number. getMenu looks a layout up
 * by id and gives null for an unknown id. executeActions splits each action into a bracketed type
 * and the text after it, then hands the work to the chat color, nick color or messages manager;
 * for a close it only returns true, leaving the closing to its caller.
 */
package me.v0id.managers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.v0id.V0idChat;
import me.v0id.models.GuiMenuConfig;
import me.v0id.models.GuiMenuItem;
import me.v0id.utils.MessageUtils;
import me.v0id.utils.Reloadable;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads the menus of menus.yml, one top-level key per menu id, and runs the actions of a clicked
 * item. Actions: "[chat-color] <preset>", "[nick-color] <preset>", "[chat-color-clear]",
 * "[nick-color-clear]", "[message] <MiniMessage text>" and "[close]".
 */
public class GuiManager implements Reloadable {

    private final V0idChat plugin;
    /**
     * Replaced in full on each reload.
     */
    private final Map<String, GuiMenuConfig> menus = new HashMap<>();

    public GuiManager(V0idChat plugin) {
        this.plugin = plugin;
        reload();
    }

    @Override
    public void reload() {
        // Cleared first so a menu removed from the file is gone after a reload instead of keeping
        // its old layout.
        menus.clear();
        File file = new File(plugin.getDataFolder(), "menus.yml");
        if (!file.exists()) {
            plugin.saveResource("menus.yml", false);
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        for (String id : config.getKeys(false)) {
            ConfigurationSection section = config.getConfigurationSection(id);
            // A top-level key that holds a plain value instead of a section is not a menu and is
            // skipped.
            if (section == null) continue;

            Map<Integer, GuiMenuItem> items = new HashMap<>();
            ConfigurationSection itemsSection = section.getConfigurationSection("items");
            if (itemsSection != null) {
                for (String key : itemsSection.getKeys(false)) {
                    ConfigurationSection item = itemsSection.getConfigurationSection(key);
                    if (item == null) continue;
                    // Two items on one slot: the later one in the file wins.
                    int slot = item.getInt("slot");
                    items.put(slot, new GuiMenuItem(slot,
                            material(item.getString("material"), Material.STONE),
                            item.getString("name", ""),
                            item.getStringList("lore"),
                            item.getBoolean("glow", false),
                            item.getString("permission", ""),
                            item.getStringList("left-click-actions"),
                            item.getStringList("right-click-actions")));
                }
            }

            // Defaults for a sparse section: an empty title, 3 rows, no filling, and gray glass
            // panes as the filler.
            menus.put(id, new GuiMenuConfig(id,
                    section.getString("title", ""),
                    section.getInt("rows", 3),
                    section.getBoolean("fill-empty", false),
                    material(section.getString("fill-material"), Material.GRAY_STAINED_GLASS_PANE),
                    items));
        }
    }

    /**
     * An unknown or missing material name falls back to the given one instead of dropping the
     * item.
     */
    private Material material(String name, Material fallback) {
        Material material = name != null ? Material.matchMaterial(name) : null;
        return material != null ? material : fallback;
    }

    public GuiMenuConfig getMenu(String id) {
        return menus.get(id);
    }

    /**
     * Runs the actions in order and returns true when one of them was "[close]".
     */
    public boolean executeActions(Player player, List<String> actions) {
        boolean close = false;
        for (String action : actions) {
            String type = action.trim();
            String argument = "";
            // Example: "[chat-color] red" splits into type "[chat-color]" and argument "red". Text
            // with no ']' keeps the whole string as its type with an empty argument, so it falls
            // to the unknown-action warning.
            int end = type.indexOf(']');
            if (end >= 0) {
                argument = type.substring(end + 1).trim();
                type = type.substring(0, end + 1);
            }

            // Only the type is lowercased, so "[CLOSE]" matches, while the argument keeps its case
            // for the preset lookup.
            switch (type.toLowerCase()) {
                case "[chat-color]":
                    // A preset the player lacks and a name that is not a preset at all both get
                    // the same no-permission message.
                    if (plugin.getChatColorManager().getAvailablePresets(player).containsKey(argument)) {
                        plugin.getChatColorManager().setPlayerPreset(player.getUniqueId(), argument);
                        player.sendMessage(plugin.getMessagesManager().getMessage("chat-color-selected", "%preset%", argument));
                    } else {
                        player.sendMessage(plugin.getMessagesManager().getMessage("chat-color-no-permission", "%preset%", argument));
                    }
                    break;
                case "[nick-color]":
                    if (plugin.getNickColorManager().getAvailablePresets(player).containsKey(argument)) {
                        plugin.getNickColorManager().setPlayerPreset(player.getUniqueId(), argument);
                        player.sendMessage(plugin.getMessagesManager().getMessage("nick-color-selected", "%preset%", argument));
                    } else {
                        player.sendMessage(plugin.getMessagesManager().getMessage("nick-color-no-permission", "%preset%", argument));
                    }
                    break;
                case "[chat-color-clear]":
                    // The clear actions send no message; a menu can follow them with a [message]
                    // action.
                    plugin.getChatColorManager().clearPlayerPreset(player.getUniqueId());
                    break;
                case "[nick-color-clear]":
                    plugin.getNickColorManager().clearPlayerPreset(player.getUniqueId());
                    break;
                case "[message]":
                    // %prefix% and %player% are filled in like in messages.yml texts.
                    player.sendMessage(MessageUtils.parse(argument
                            .replace("%prefix%", plugin.getMessagesManager().getPrefix())
                            .replace("%player%", player.getName())));
                    break;
                case "[close]":
                    // Only marks the close; the later actions in the list still run.
                    close = true;
                    break;
                default:
                    plugin.getLogger().warning("Unknown menu action: " + action);
                    break;
            }
        }
        return close;
    }
}

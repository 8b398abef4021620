package me.v0id.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.v0id.V0idChat;
import me.v0id.utils.MessageUtils;
import me.v0id.utils.Reloadable;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Hands out the texts of messages.yml. Single messages come from MessageUtils, which loads the
 * file, so /v0idchat and the rest of the plugin read the same texts; message lists are read from
 * the file on disk when asked for.
 */
public class MessagesManager implements Reloadable {

    private final V0idChat plugin;

    public MessagesManager(V0idChat plugin) {
        this.plugin = plugin;
        // setPlugin also loads messages.yml, copying the bundled one when it is absent.
        MessageUtils.setPlugin(plugin);
    }

    @Override
    public void reload() {
        MessageUtils.reloadMessages();
    }

    public Component getMessage(String key) {
        return MessageUtils.parse(MessageUtils.getMessage(key));
    }

    /**
     * The pairs are placeholder/value, for example "%player%", name. A trailing unpaired entry is
     * ignored.
     */
    public Component getMessage(String key, String... pairs) {
        return MessageUtils.parse(getMessageString(key, pairs));
    }

    /**
     * The raw MiniMessage text with %prefix% and the given pairs replaced; a missing key comes
     * back as the key itself.
     */
    public String getMessageString(String key, String... pairs) {
        String message = MessageUtils.getMessage(key);
        // The condition i + 1 < length stops before an unpaired last entry. Example: ("%a%", "1",
        // "%b%") replaces only %a%.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Replacement is literal and in pair order, so a value containing a later placeholder
            // is replaced too. Example: ("%a%", "%b%", "%b%", "x") turns "%a%" into "x".
            message = message.replace(pairs[i], pairs[i + 1]);
        }
        return message;
    }

    /**
     * Each line of a list message, parsed; a missing key or a key that is not a list gives an
     * empty list.
     */
    public List<Component> getMessageList(String key) {
        String prefix = getPrefix();
        List<Component> lines = new ArrayList<>();
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // List texts are read straight from disk on every call, so they reflect the file as it is
        // now.
        for (String line : YamlConfiguration.loadConfiguration(file).getStringList(key)) {
            // Only %prefix% is filled in for list lines.
            lines.add(MessageUtils.parse(line.replace("%prefix%", prefix)));
        }
        return lines;
    }

    /**
     * The unparsed prefix text, for callers that put it into their own templates.
     */
    public String getPrefix() {
        return MessageUtils.getMessage("prefix");
    }
}

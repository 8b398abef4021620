package me.v0id.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.v0id.V0idChat;
import me.v0id.utils.Reloadable;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Chat filter: censors the blocked words of the chat-filter section and keeps each player to one
 * line per cooldown. Players with v0idchat.bypass.filter are not filtered.
 */
public class ChatFilterManager implements Reloadable {

    private final V0idChat plugin;
    /**
     * Time of each player's last accepted line. Chat arrives off the main thread, so the map is
     * concurrent.
     */
    private final Map<UUID, Long> lastMessage = new ConcurrentHashMap<>();

    private boolean enabled;
    /**
     * Null when no blocked words are configured.
     */
    private Pattern blockedPattern;
    private String replacement;
    private int cooldownSeconds;

    public ChatFilterManager(V0idChat plugin) {
        this.plugin = plugin;
        reload();
    }

    @Override
    public void reload() {
        FileConfiguration config = plugin.getConfig();
        // When disabled, neither the cooldown nor the censoring applies.
        this.enabled = config.getBoolean("chat-filter.enabled", true);
        this.replacement = config.getString("chat-filter.replacement", "***");
        this.cooldownSeconds = config.getInt("chat-filter.cooldown-seconds", 0);

        // All blocked words become one case-insensitive pattern; no words means nothing is censored.
        List<String> quoted = new ArrayList<>();
        for (String word : config.getStringList("chat-filter.blocked-words")) {
            if (!word.isEmpty()) {
                // Pattern.quote makes each word literal, so "." or "*" match only themselves. No
                // word boundaries are added, so a word is also censored inside longer words.
                quoted.add(Pattern.quote(word));
            }
        }
        this.blockedPattern = quoted.isEmpty() ? null
                : Pattern.compile(String.join("|", quoted), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * Returns the line with every blocked word replaced, or null when it comes sooner than the
     * cooldown after the player's previous line; the player is then told how long to wait. A
     * cooldown of 0 refuses nothing.
     */
    public String filter(Player player, String message) {
        // Bypassing players neither wait nor start a cooldown.
        if (!enabled || player.hasPermission("v0idchat.bypass.filter")) {
            return message;
        }

        long now = System.currentTimeMillis();
        Long last = lastMessage.get(player.getUniqueId());
        // The product is computed as a long so that large cooldowns do not overflow int.
        if (last != null && now - last < cooldownSeconds * 1000L) {
            // Rounded up, so the player is never told to wait 0 seconds.
            long remaining = (cooldownSeconds * 1000L - (now - last) + 999) / 1000;
            player.sendMessage(plugin.getMessagesManager().getMessage("chat-filter-cooldown",
                    "%seconds%", String.valueOf(remaining)));
            return null;
        }
        // Only accepted lines restart the cooldown.
        lastMessage.put(player.getUniqueId(), now);

        if (blockedPattern == null) {
            return message;
        }
        // quoteReplacement keeps "$" and "\" in the replacement literal instead of treating them
        // as group references.
        return blockedPattern.matcher(message).replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * Drops the player's cooldown time; called on quit.
     */
    public void removePlayer(UUID uuid) {
        lastMessage.remove(uuid);
    }
}

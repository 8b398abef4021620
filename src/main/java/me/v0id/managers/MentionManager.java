/*
 * Finds player mentions in chat messages, rewrites the text to highlight them, and notifies the
 * mentioned players with a sound, an action bar and a chat line. reload() reads all settings from
 * the plugin config and resolves the two sound names once, so message handling does no lookups.
 * processMentions returns a MentionResult holding the rewritten text, the players to notify and
 * whether it was an @everyone mention; the caller passes those to notifyMentionedPlayers. Players
 * who ignore the sender are never added to the set, so they get no notification.
 */
package me.v0id.managers;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.v0id.V0idChat;
import me.v0id.utils.Reloadable;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MentionManager implements Reloadable {
    private final V0idChat plugin;
    private boolean enabled;
    private String mentionFormat;
    private String mentionSound;
    private float mentionVolume;
    private float mentionPitch;
    private boolean actionbarEnabled;
    private boolean chatNotifyEnabled;
    private String mentionPermission;

    /**
     * Null when the configured name is not a known sound; notification then skips the sound but
     * still sends its messages.
     */
    private Sound cachedSound;
    private Sound cachedEveryoneSound;

    private boolean everyoneEnabled;
    private String everyonePermission;
    private String everyoneFormat;
    private String everyoneSound;
    private float everyoneVolume;
    private float everyonePitch;

    public MentionManager(V0idChat plugin) {
        this.plugin = plugin;
        reload();
    }

    @Override
    public void reload() {
        FileConfiguration config = plugin.getConfig();
        this.enabled = config.getBoolean("mention.enabled", true);
        this.mentionFormat = config.getString("mention.format", "<yellow>@%player%</yellow>");
        this.mentionSound = config.getString("mention.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        this.mentionVolume = (float) config.getDouble("mention.volume", 1.0);
        this.mentionPitch = (float) config.getDouble("mention.pitch", 1.0);
        this.actionbarEnabled = config.getBoolean("mention.actionbar.enabled", true);
        this.chatNotifyEnabled = config.getBoolean("mention.chat-notify.enabled", true);
        // An empty permission means every sender may mention.
        this.mentionPermission = config.getString("mention.permission", "");

        this.everyoneEnabled = config.getBoolean("mention.everyone.enabled", true);
        this.everyonePermission = config.getString("mention.everyone.permission", "v0idchat.mention.everyone");
        this.everyoneFormat = config.getString("mention.everyone.format", "<color:#FF6B6B>@everyone</color>");
        this.everyoneSound = config.getString("mention.everyone.sound", "ENTITY_ENDER_DRAGON_GROWL");
        this.everyoneVolume = (float) config.getDouble("mention.everyone.volume", 0.5);
        this.everyonePitch = (float) config.getDouble("mention.everyone.pitch", 1.0);

        try {
            // Names are uppercased, so config values may use any case.
            this.cachedSound = Sound.valueOf(mentionSound.toUpperCase());
        } catch (IllegalArgumentException e) {
            this.cachedSound = null;
            plugin.debugLog("Invalid mention sound effect: " + mentionSound);
        }

        try {
            this.cachedEveryoneSound = Sound.valueOf(everyoneSound.toUpperCase());
        } catch (IllegalArgumentException e) {
            this.cachedEveryoneSound = null;
            plugin.debugLog("Invalid @everyone sound effect: " + everyoneSound);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MentionResult processMentions(Player sender, String message) {
        Set<Player> mentionedPlayers = new HashSet<>();
        String processedMessage = message;

        if (!enabled) {
            return new MentionResult(processedMessage, mentionedPlayers, false);
        }

        // These early returns leave the message unchanged and the set empty.
        if (!mentionPermission.isEmpty() && !sender.hasPermission(mentionPermission)) {
            return new MentionResult(processedMessage, mentionedPlayers, false);
        }

        boolean isEveryoneMention = false;
        // Detection is a lowercase substring test, so any casing of "@everyone" counts.
        if (everyoneEnabled && containsEveryone(message)) {
            if (sender.hasPermission(everyonePermission)) {
                isEveryoneMention = true;
                for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                    if (!onlinePlayer.equals(sender) &&
                            !plugin.getIgnoresManager().isIgnoring(onlinePlayer.getUniqueId(), sender.getUniqueId())) {
                        mentionedPlayers.add(onlinePlayer);
                    }
                }
                processedMessage = replaceIgnoreCase(processedMessage, "@everyone", everyoneFormat);
            } else {
                // A sender without permission still has every casing of the tag rewritten to plain
                // lowercase "@everyone", and falls through to ordinary name mentions.
                processedMessage = replaceIgnoreCase(processedMessage, "@everyone", "@everyone");
            }
        }

        // An @everyone mention already covers every player, so names are not highlighted
        // separately.
        if (!isEveryoneMention) {
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                if (onlinePlayer.equals(sender)) continue;

                String playerName = onlinePlayer.getName();

                // Every occurrence is tried: the name counts where it stands as a word of its own,
                // so "steve" inside "bigsteve" or "steves" is no mention of "steve".
                boolean isWordBoundary = mentionPattern(List.of(playerName)).matcher(message).find();

                // The word test runs on the original message, while rewrites build up in
                // processedMessage.
                if (isWordBoundary && !plugin.getIgnoresManager().isIgnoring(onlinePlayer.getUniqueId(), sender.getUniqueId())) {
                    mentionedPlayers.add(onlinePlayer);
                    String formattedMention = mentionFormat.replace("%player%", playerName);
                    // Strip a leading '@' first so the name is formatted only once
                    processedMessage = replaceIgnoreCase(processedMessage, "@" + playerName, playerName);
                    // Example with the default format: for player "Steve", "hi @steve" first
                    // becomes "hi steve" and then "hi <yellow>@Steve</yellow>", with the name in
                    // its real casing.
                    processedMessage = replaceIgnoreCase(processedMessage, playerName, formattedMention);
                }
            }
        }

        return new MentionResult(processedMessage, mentionedPlayers, isEveryoneMention);
    }

    /**
     * Matches any of the names, with or without an "@" before it, where no letter, digit or "_"
     * stands right before or after it, ignoring case. Group 1 is the name as typed.
     */
    public static Pattern mentionPattern(Collection<String> names) {
        // Names are quoted, so regex characters inside a name match literally.
        StringJoiner alternatives = new StringJoiner("|");
        names.forEach(name -> alternatives.add(Pattern.quote(name)));
        // For "Steve" this finds "@steve!" and "Steve," but not "bigsteve" or "steves"; the
        // lookarounds use Unicode letters and digits so non-Latin names get the same boundary
        // rule.
        return Pattern.compile("(?<![\\p{L}\\p{Nd}_])@?(" + alternatives + ")(?![\\p{L}\\p{Nd}_])", Pattern.CASE_INSENSITIVE);
    }

    private boolean containsEveryone(String message) {
        return message.toLowerCase().contains("@everyone");
    }

    private String replaceIgnoreCase(String source, String target, String replacement) {
        // An empty target would match at every position, so it returns the source unchanged.
        if (source == null || target == null || target.isEmpty()) return source;

        StringBuilder result = new StringBuilder();
        Matcher matcher = Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(source);

        int lastEnd = 0;

        // Matching runs on the original string, so its indexes hold for slicing even where
        // lowercasing would change the length. The search resumes after each match, so matches
        // never overlap and replacement text is never rescanned.
        while (matcher.find()) {
            result.append(source, lastEnd, matcher.start());
            // The replacement is appended as plain text, so "$" or "\" in it carries no group
            // meaning as it would with Matcher.replaceAll.
            result.append(replacement);
            lastEnd = matcher.end();
        }
        result.append(source.substring(lastEnd));
        return result.toString();
    }

    public void notifyMentionedPlayers(Player sender, Set<Player> mentionedPlayers, boolean isEveryoneMention) {
        Sound soundToPlay = cachedSound;
        float volume = mentionVolume;
        float pitch = mentionPitch;

        if (isEveryoneMention) {
            soundToPlay = cachedEveryoneSound;
            volume = everyoneVolume;
            pitch = everyonePitch;
        }

        for (Player target : mentionedPlayers) {
            if (soundToPlay != null) {
                target.playSound(target.getLocation(), soundToPlay, volume, pitch);
            }

            if (actionbarEnabled) {
                String msgKey = isEveryoneMention ? "mention-everyone-actionbar" : "mention-actionbar";
                // Each message key gets the sender's name in its %player% placeholder.
                target.sendActionBar(plugin.getMessagesManager().getMessage(msgKey, "%player%", sender.getName()));
            }

            if (chatNotifyEnabled) {
                String msgKey = isEveryoneMention ? "mention-everyone-chat-notify" : "mention-chat-notify";
                target.sendMessage(plugin.getMessagesManager().getMessage(msgKey, "%player%", sender.getName()));
            }
        }
    }

    /**
     * Shortcut for ordinary name mentions.
     */
    public void notifyMentionedPlayers(Player sender, Set<Player> mentionedPlayers) {
        notifyMentionedPlayers(sender, mentionedPlayers, false);
    }

    /**
     * Result of processMentions: the set is the one built there and is handed out as it is, not
     * copied.
     */
    public static class MentionResult {
        private final String processedMessage;
        private final Set<Player> mentionedPlayers;
        private final boolean everyoneMention;

        public MentionResult(String processedMessage, Set<Player> mentionedPlayers, boolean everyoneMention) {
            this.processedMessage = processedMessage;
            this.mentionedPlayers = mentionedPlayers;
            this.everyoneMention = everyoneMention;
        }

        public String getProcessedMessage() {
            return processedMessage;
        }

        public Set<Player> getMentionedPlayers() {
            return mentionedPlayers;
        }

        public boolean isEveryoneMention() {
            return everyoneMention;
        }
    }
}

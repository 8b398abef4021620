/*
 * Static helpers that turn MiniMessage strings into components and send them, look up text by key
 * in messages.yml, show one-off advancement toasts, and pad <center> sections with spaces. All
 * methods share the static plugin and messagesConfig fields, so setPlugin must run first; until it
 * does, getMessage returns keys unchanged and sendToast returns at once. parse is the common path,
 * expanding center blocks before deserializing.
 */
package me.v0id.utils;

import java.io.File;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.v0id.V0idChat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class MessageUtils {
    private static final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Target pixel offset for the midpoint of centred text; getCenteredMessage pads until half the
     * text width plus the padding reaches it.
     */
    private static final int CENTER_PX = 154;
    private static V0idChat plugin;
    private static YamlConfiguration messagesConfig;
    
    public static void setPlugin(V0idChat pl) {
        plugin = pl;
        reloadMessages();
    }
    
    /**
     * Does nothing before setPlugin; otherwise copies the bundled messages.yml into the data
     * folder only when it is absent, never overwriting edits, then reads it fresh.
     */
    public static void reloadMessages() {
        if (plugin == null) return;
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(file);
    }
    
    /**
     * Returns the key itself when the file is not loaded or the key has no string; otherwise
     * replaces %prefix% with the configured prefix, or with nothing if unset.
     */
    public static String getMessage(String key) {
        if (messagesConfig == null) return key;
        String prefix = messagesConfig.getString("prefix", "");
        String msg = messagesConfig.getString(key);
        if (msg == null) return key;
        return msg.replace("%prefix%", prefix);
    }
    
    public static void sendByKey(CommandSender sender, String key) {
        send(sender, messagesConfig.getString("prefix", "") + getMessage(key));
    }

    public static Component parse(String message) {
        // A null message yields an empty component; center tags are expanded first so the padding
        // lands inside the parsed text.
        if (message == null) return Component.empty();
        message = processCenterTags(message);
        return mm.deserialize(message);
    }

    public static void send(CommandSender sender, String message) {
        if (sender == null || message == null) return;
        sender.sendMessage(parse(message));
    }
    
    /**
     * Sends a toast notification to a player.
     * 
     * @param player The player to send the toast to
     * @param title The title component (supports MiniMessage)
     * @param description The description/subtitle component (supports MiniMessage)
     * @param iconMaterial The material to use as the icon
     * @param frameType The frame type: TASK, GOAL, or CHALLENGE
     */
    public static void sendToast(Player player, String title, String description, String iconMaterial, String frameType) {
        if (plugin == null) return;
        
        // Create a unique advancement key
        String uniqueId = "toast_" + UUID.randomUUID().toString();
        // A fresh random key per call gives each toast its own advancement, so overlapping toasts
        // never share one.
        NamespacedKey key = new NamespacedKey(plugin, uniqueId);
        
        // Parse the material
        Material material = Material.matchMaterial(iconMaterial);
        // An unknown material name falls back to stone, whose namespaced key, such as
        // minecraft:stone, becomes the icon id.
        if (material == null) material = Material.STONE;
        
        String iconKey = material.getKey().toString();
        
        // Parse title - combine with description if both exist
        Component titleComponent = parse(title);
        // When a description is given it is also appended to the title on a second line, so the
        // title JSON carries both.
        if (description != null && !description.isEmpty()) {
            // Append description on new line
            titleComponent = titleComponent.append(Component.newline()).append(parse(description));
        }
        
        // Serialize to JSON
        String titleJson = GsonComponentSerializer.gson().serialize(titleComponent);
        // parse returns an empty component for a null description, so descJson is still valid
        // JSON.
        Component descComponent = parse(description);
        String descJson = GsonComponentSerializer.gson().serialize(descComponent);
        
        // Build the advancement JSON
        String json = "{\n" +
                "  \"display\": {\n" +
                "    \"icon\": {\n" +
                "      \"id\": \"" + iconKey + "\"\n" +
                "    },\n" +
                "    \"title\": " + titleJson + ",\n" +
                "    \"description\": " + descJson + ",\n" +
                "    \"frame\": \"" + frameType.toLowerCase() + "\",\n" +
                "    \"announce_to_chat\": false,\n" +
                "    \"show_toast\": true,\n" +
                "    \"hidden\": true\n" +
                "  },\n" +
                "  \"criteria\": {\n" +
                "    \"trigger\": {\n" +
                "      \"trigger\": \"minecraft:impossible\"\n" +
                "    }\n" +
                "  }\n" +
                "}";
        
        try {
            // Load the advancement
            Bukkit.getUnsafe().loadAdvancement(key, json);
            Advancement advancement = Bukkit.getAdvancement(key);
            
            if (advancement != null) {
                // Grant the advancement
                AdvancementProgress progress = player.getAdvancementProgress(advancement);
                // The impossible trigger means the criteria complete only when awarded here, and
                // completing them is what shows the toast.
                if (!progress.isDone()) {
                    for (String criteria : progress.getRemainingCriteria()) {
                        progress.awardCriteria(criteria);
                    }
                }
                
                // Remove after a short delay
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // Runs 40 ticks later: revokes the awarded criteria and unregisters the
                    // advancement, so no progress or loaded advancement remains; errors here are
                    // only logged.
                    try {
                        // Revoke to clean up
                        AdvancementProgress prog = player.getAdvancementProgress(advancement);
                        if (prog != null && prog.isDone()) {
                            for (String criteria : prog.getAwardedCriteria()) {
                                prog.revokeCriteria(criteria);
                            }
                        }
                        Bukkit.getUnsafe().removeAdvancement(key);
                    } catch (Exception e) {
                        plugin.getLogger().warning("Error cleaning up toast " + key + ": " + e.getMessage());
                    }
                }, 40L); // 2 seconds
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to send toast: " + e.getMessage());
        }
    }
    
    /**
     * Extracts content between <center></center> tags, centers it, and reinserts
     */
    private static String processCenterTags(String message) {
        // Reluctant, case-insensitive match: each tag pair is handled separately, the tags are
        // dropped, and a block spanning a line break is left untouched.
        Pattern pattern = Pattern.compile("<center>(.*?)</center>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(message);
        
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String content = matcher.group(1);
            String centered = getCenteredMessage(content);
            // quoteReplacement keeps any $ or backslash in the padded text from being read as a
            // group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(centered));
        }
        matcher.appendTail(sb);
        
        return sb.toString();
    }
    
    /**
     * Centers a message by calculating and adding space padding
     */
    public static String getCenteredMessage(String message) {
        if (message == null || message.equals("")) {
            return "";
        }
        
        // Convert MiniMessage to plain text to calculate actual length
        Component component = mm.deserialize(message);
        String plainText = PlainTextComponentSerializer.plainText().serialize(component);
        
        int messagePxSize = 0;
        boolean isBold = false;
        
        // Check if original message has bold formatting
        if (message.contains("<bold>") || message.contains("<b>")) {
            isBold = true;
        }
        
        // Calculate pixel size of plain text
        for (char c : plainText.toCharArray()) {
            DefaultFontInfo fontInfo = DefaultFontInfo.getDefaultFontInfo(c);
            messagePxSize += isBold ? fontInfo.getBoldLength() : fontInfo.getLength();
            messagePxSize++; // Add spacing between characters
        }
        
        int halvedMessageSize = messagePxSize / 2;
        int toCompensate = CENTER_PX - halvedMessageSize;
        int spaceLength = DefaultFontInfo.SPACE.getLength() + 1;
        int compensated = 0;
        
        StringBuilder sb = new StringBuilder();
        // Each space adds its width plus one pixel, and spaces are added until the total reaches
        // toCompensate. Text 100 px wide seeks 104 px of padding; text 308 px or wider needs none.
        while (compensated < toCompensate) {
            sb.append(" ");
            compensated += spaceLength;
        }
        
        return sb.toString() + message;
    }
}

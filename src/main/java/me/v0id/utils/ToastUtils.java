package me.v0id.utils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ToastUtils {
    /**
     * Shows a toast notification using transient advancements.
     * @param plugin The plugin instance
     * @param player The player to show the toast to
     * @param icon The icon material
     * @param title The title (MiniMessage string)
     * @param description The description (MiniMessage string)
     * @param frame The advancement frame type
     */
    public static void showToast(JavaPlugin plugin, Player player, Material icon, String title, String description, String frame) {
        // Create a unique key; the counter tells apart toasts shown in the same millisecond
        NamespacedKey key = new NamespacedKey(plugin, "toast_" + player.getUniqueId().toString().substring(0, 8) + "_" + System.currentTimeMillis() + "_" + TOAST_COUNTER.incrementAndGet());
        
        try {
            String iconName = icon.name().toLowerCase();
            String frameType = frame.toLowerCase();
            
            // Serialize title + newline + description as JSON for the advancement title
            Component titleComp = mm.deserialize(title);
            Component descComp = mm.deserialize(description);
            
            Component fullTitleComp;
            // Both title and description go into the title, so the toast shows them on two lines;
            // an empty description adds no newline.
            if (!description.isEmpty()) {
                fullTitleComp = titleComp.append(Component.newline()).append(descComp);
            } else {
                fullTitleComp = titleComp;
            }
            
            // Component JSON is embedded directly, so quotes and escapes inside titles are already
            // encoded.
            String titleJson = gson.serialize(fullTitleComp);
            String descJson = gson.serialize(descComp);
            

            String json = "{\n" +
                    "  \"display\": {\n" + 
                    "    \"icon\": {\n" + 
                    "      \"id\": \"minecraft:" + iconName + "\"\n" + 
                    "    },\n" +
                    "    \"title\":" + titleJson + ",\n" + 
                    "    \"description\": " + descJson + ",\n" + 
                    "    \"frame\": \"" + frameType + "\",\n" + 
                    "    \"background\": \"minecraft:textures/gui/advancements/backgrounds/adventure.png\",\n" + 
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
    
            // Registering the advancement must finish before the delayed grant, which looks it up
            // by key.
            Bukkit.getUnsafe().loadAdvancement(key, json);
            
            // Grant completion one tick later, then clean up
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) {
                    // Removed even when the player has left, so keys never accumulate.
                    Bukkit.getUnsafe().removeAdvancement(key);
                    return;
                }
                
                Advancement advancement = Bukkit.getAdvancement(key);
                if (advancement != null) {
                    AdvancementProgress progress = player.getAdvancementProgress(advancement);
                    if (!progress.isDone()) {
                        // Get all criteria from the advancement
                        for (String criterion : progress.getRemainingCriteria()) {
                            progress.awardCriteria(criterion);
                        }
                    }
                    
                    // Revoke and remove the advancement 20 ticks later
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // "trigger" matches the single criterion name in the JSON above; revoking
                        // before removal clears the player's progress.
                        progress.revokeCriteria("trigger");
                        Bukkit.getUnsafe().removeAdvancement(key);
                    }, 20L);
                } else {
                    Bukkit.getUnsafe().removeAdvancement(key);
                }
            }, 1L);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error showing toast to " + player.getName(), e);
        }
    }
    

    private static final AtomicLong TOAST_COUNTER = new AtomicLong();
    private static final MiniMessage mm = MiniMessage.miniMessage();
    private static final GsonComponentSerializer gson = GsonComponentSerializer.gson();
}

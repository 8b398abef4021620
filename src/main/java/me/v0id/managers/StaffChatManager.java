package me.v0id.managers;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.v0id.V0idChat;
import me.v0id.utils.Reloadable;
import me.v0id.utils.Utils;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Manages all functionality related to the StaffChat feature.
 */
public class StaffChatManager implements Reloadable {
    private final V0idChat plugin;
    /**
     * Kept only in memory; a player stays in StaffChat mode until toggled or the set is rebuilt.
     */
    private final Set<UUID> staffChatPlayers = ConcurrentHashMap.newKeySet();
    private final MiniMessage mm = MiniMessage.miniMessage();
    private String format;
    private boolean enabled;

    public StaffChatManager(V0idChat plugin) {
        this.plugin = plugin;
        reload();
    }

    @Override
    public void reload() {
        // Both values are read again on every reload; the format default is used only when the key
        // is missing.
        this.enabled = plugin.getConfig().getBoolean("staff-chat.enabled", true);
        this.format = plugin.getConfig().getString("staff-chat.format", "<dark_gray>[<red>StaffChat<dark_gray>] <white>%player%: <yellow>%message%");
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Checks if a player is currently in the StaffChat mode.
     *
     * @param player The player to check.
     * @return true if the player is in StaffChat mode, false otherwise.
     */
    public boolean isInStaffChat(Player player) {
        return staffChatPlayers.contains(player.getUniqueId());
    }

    /**
     * Toggles the StaffChat mode for a player and sends them a confirmation message.
     *
     * @param player The player to toggle the mode for.
     */
    public void toggleStaffChat(Player player) {
        if (staffChatPlayers.contains(player.getUniqueId())) {
            staffChatPlayers.remove(player.getUniqueId());
            player.sendMessage(plugin.getMessagesManager().getMessage("staff-chat-disabled"));
        } else {
            staffChatPlayers.add(player.getUniqueId());
            player.sendMessage(plugin.getMessagesManager().getMessage("staff-chat-enabled"));
        }
    }

    /**
     * Sends a message to the console and all players with the StaffChat permission.
     *
     * @param sender  The sender of the message.
     * @param message The message content.
     */
    public void sendStaffMessage(CommandSender sender, String message) {
        // Any sender that is not a Player is shown as "Console".
        String senderName = (sender instanceof Player) ? ((Player) sender).getName() : "Console";

        // Escape any MiniMessage tags in the raw content of the message string.
        String escapedMessage = MiniMessage.miniMessage().escapeTags(message);

        // The format string from the config is trusted and can contain MiniMessage tags.
        String formattedMessage = format
                .replace("%player%", senderName)
                .replace("%message%", escapedMessage);

        // Process any other templates in the format string.
        formattedMessage = formattedMessage.replace("{prefix}", plugin.getMessagesManager().getPrefix());

        // Let the Utils class handle the <center> logic.
        formattedMessage = Utils.processCenterTag(formattedMessage);

        // Parsed once for the console, then again for each recipient inside the loop.
        Bukkit.getConsoleSender().sendMessage(mm.deserialize(formattedMessage));
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // Delivery depends only on the permission, not on isInStaffChat, so staff who are not
            // toggled in still receive messages.
            if (onlinePlayer.hasPermission("v0idchat.staffchat")) {
                onlinePlayer.sendMessage(mm.deserialize(formattedMessage));
            }
        }
    }
}

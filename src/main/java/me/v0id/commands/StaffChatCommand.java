/*
 * Checks the staffchat permission and that the staff chat feature is on, then lets the argument
 * count pick between sending and toggling, both through the staff chat manager.
 */
package me.v0id.commands;

import me.v0id.V0idChat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /staffchat <message> sends to staff chat; /staffchat alone toggles the sender's staff chat mode.
 */
public class StaffChatCommand implements CommandExecutor {

    private final V0idChat plugin;

    public StaffChatCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("v0idchat.staffchat")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        // The feature switch is checked before either branch, so while staff chat is off nothing
        // is sent or toggled.
        if (!plugin.getStaffChatManager().isEnabled()) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("staff-chat-off"));
            return true;
        }
        // With arguments the console may send too, since sendStaffMessage takes any CommandSender;
        // only the toggle needs a player.
        if (args.length > 0) {
            // The arguments are rejoined with single spaces into one message.
            plugin.getStaffChatManager().sendStaffMessage(sender, String.join(" ", args));
        } else if (sender instanceof Player player) {
            plugin.getStaffChatManager().toggleStaffChat(player);
        } else {
            sender.sendMessage(plugin.getMessagesManager().getMessage("player-only"));
        }
        return true;
    }
}

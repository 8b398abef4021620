/*
 * Opens a stored inventory or ender chest snapshot for the player. It parses the id and type from
 * exactly two arguments and hands them to the chat inventory manager's openSnapshotGUI.
 */
package me.v0id.commands;

import java.util.UUID;

import me.v0id.V0idChat;
import me.v0id.managers.ChatInventoryManager.SnapshotType;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /chatinvview <id> <INVENTORY|ENDER_CHEST>, run by clicking the [inv] and [ender] text in chat.
 */
public class ChatInvViewCommand implements CommandExecutor {

    private final V0idChat plugin;

    public ChatInvViewCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("v0idchat.chatinvview")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("player-only"));
            return true;
        }
        // Exactly two arguments are required; any other count gets the usage line.
        if (args.length != 2) {
            player.sendMessage(plugin.getMessagesManager().getMessage("usage", "%usage%", "/chatinvview <id> <INVENTORY|ENDER_CHEST>"));
            return true;
        }
        // A malformed id or type gets the same answer as a snapshot that is gone.
        UUID snapshotId;
        SnapshotType type;
        try {
            // UUID.fromString and Enum.valueOf both throw IllegalArgumentException on bad input,
            // which is why one catch covers both parses.
            snapshotId = UUID.fromString(args[0]);
            // The type is upper-cased first, so ender_chest matches ENDER_CHEST; valueOf needs the
            // exact constant name.
            type = SnapshotType.valueOf(args[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            player.sendMessage(plugin.getMessagesManager().getMessage("chatinv-expired"));
            return true;
        }
        plugin.getChatInventoryManager().openSnapshotGUI(player, snapshotId, type);
        return true;
    }
}

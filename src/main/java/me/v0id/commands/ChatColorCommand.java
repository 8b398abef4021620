/*
 * Opens the chat colour menu for a player sender after the chatcolor permission check, building a
 * new menu object on each call.
 */
package me.v0id.commands;

import me.v0id.V0idChat;
import me.v0id.gui.ChatColorMenu;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /chatcolor opens the chat colour menu.
 */
public class ChatColorCommand implements CommandExecutor {

    private final V0idChat plugin;

    public ChatColorCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("v0idchat.chatcolor")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        // The console and other non-player senders are refused, because the menu is opened for a
        // Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("player-only"));
            return true;
        }
        // A fresh menu per call, so no menu state is carried from one use to the next.
        new ChatColorMenu(plugin).open(player);
        return true;
    }
}

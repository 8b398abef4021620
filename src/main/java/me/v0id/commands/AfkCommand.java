/*
 * Handles the AFK command as a chain of early exits (permission, then a player sender, then
 * whether the AFK feature is on) before handing the toggle to the AFK manager held by the plugin.
 */
package me.v0id.commands;

import me.v0id.V0idChat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /afk toggles the sender's AFK state; AfkManager announces the change.
 */
public class AfkCommand implements CommandExecutor {

    private final V0idChat plugin;

    public AfkCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Permission is checked before sender type, so a sender lacking it hears no-permission
        // even when it is not a player.
        if (!sender.hasPermission("v0idchat.afk")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("player-only"));
            return true;
        }
        if (!plugin.getAfkManager().isEnabled()) {
            player.sendMessage(plugin.getMessagesManager().getMessage("afk-disabled"));
            return true;
        }
        plugin.getAfkManager().toggleAfk(player);
        // Every path returns true, so Bukkit never adds the command's usage text to these replies.
        return true;
    }
}

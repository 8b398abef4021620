/*
 * Toggles social spy for a player sender, gated by the permission constant that SocialSpyManager
 * exposes, and reports the new state.
 */
package me.v0id.commands;

import me.v0id.V0idChat;
import me.v0id.managers.SocialSpyManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /socialspy shows or hides other players' private messages for the sender.
 */
public class SocialSpyCommand implements CommandExecutor {

    private final V0idChat plugin;

    public SocialSpyCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Permission is checked before sender type, so a console lacking it hears no-permission.
        if (!sender.hasPermission(SocialSpyManager.PERMISSION_SPY)) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("player-only"));
            return true;
        }
        // toggleSpy returns the new state, with true meaning the player now spies, and that state
        // picks the enabled or disabled message.
        boolean spying = plugin.getSocialSpyManager().toggleSpy(player);
        player.sendMessage(plugin.getMessagesManager().getMessage(spying ? "socialspy-enabled" : "socialspy-disabled"));
        return true;
    }
}

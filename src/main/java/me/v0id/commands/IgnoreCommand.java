/*
 * Toggles whether the sender ignores one online player, and tab-completes online names. The
 * command checks permission, a player sender, a single argument and an exact online name. It then
 * asks the ignores manager whether this ignore is allowed before flipping it with removeIgnore or
 * addIgnore by UUID.
 */
package me.v0id.commands;

import java.util.List;

import me.v0id.V0idChat;
import me.v0id.managers.IgnoresManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * /ignore <player> starts or stops ignoring an online player.
 */
public class IgnoreCommand implements CommandExecutor, TabCompleter {

    private final V0idChat plugin;

    public IgnoreCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("v0idchat.ignore")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("player-only"));
            return true;
        }
        // Exactly one argument, the target name, is required; any other count gets the usage line.
        if (args.length != 1) {
            player.sendMessage(plugin.getMessagesManager().getMessage("usage", "%usage%", "/ignore <player>"));
            return true;
        }
        // getPlayerExact needs the whole name, ignoring case, so an offline or partly typed name
        // ends in player-not-found.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(plugin.getMessagesManager().getMessage("player-not-found", "%player%", args[0]));
            return true;
        }
        IgnoresManager ignores = plugin.getIgnoresManager();
        // canIgnore runs before the toggle, so a refused target can be neither added nor removed
        // here.
        if (!ignores.canIgnore(player, target)) {
            player.sendMessage(plugin.getMessagesManager().getMessage("ignore-not-allowed", "%player%", target.getName()));
            return true;
        }
        // The current ignore state picks both the branch and the message, so one command serves to
        // add and to remove.
        if (ignores.isIgnoring(player.getUniqueId(), target.getUniqueId())) {
            ignores.removeIgnore(player.getUniqueId(), target.getUniqueId());
            player.sendMessage(plugin.getMessagesManager().getMessage("ignore-removed", "%player%", target.getName()));
        } else {
            ignores.addIgnore(player.getUniqueId(), target.getUniqueId());
            player.sendMessage(plugin.getMessagesManager().getMessage("ignore-added", "%player%", target.getName()));
        }
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Names are offered only for the first argument. Later arguments get an empty list rather
        // than null, so Bukkit suggests nothing instead of its default names.
        if (args.length != 1) return List.of();
        // The prefix match ignores case, so typing ST suggests Steve.
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase())).toList();
    }
}

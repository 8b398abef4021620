/*
 * Runs the plugin's reload for admin senders and reports in milliseconds how long it took.
 */
package me.v0id.commands;

import me.v0id.V0idChat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * /v0idchatreload reloads every file of the plugin and reports the time it took.
 */
public class ReloadCommand implements CommandExecutor {

    private final V0idChat plugin;

    public ReloadCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The guard is the general admin permission, not a reload-specific node.
        if (!sender.hasPermission("v0idchat.admin")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        // Wall-clock milliseconds are measured around reloadPlugin; a reload taking 42 ms fills
        // %time% with 42.
        long start = System.currentTimeMillis();
        plugin.reloadPlugin();
        long time = System.currentTimeMillis() - start;
        sender.sendMessage(plugin.getMessagesManager().getMessage("reload-success", "%time%", String.valueOf(time)));
        return true;
    }
}

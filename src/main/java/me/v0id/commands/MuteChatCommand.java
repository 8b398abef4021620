/*
 * Flips the plugin-wide chat mute and broadcasts the new state with the sender's name. There is no
 * player check, so the console can use it too.
 */
package me.v0id.commands;

import me.v0id.V0idChat;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * /mutechat mutes or unmutes the chat for everyone and announces who did it.
 */
public class MuteChatCommand implements CommandExecutor {

    private final V0idChat plugin;

    public MuteChatCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("v0idchat.mutechat")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        plugin.toggleChatMute();
        // The state is read after the toggle, so the message names the state now in force: muting
        // an open chat sends mutechat-muted.
        String key = plugin.isChatMuted() ? "mutechat-muted" : "mutechat-unmuted";
        Bukkit.broadcast(plugin.getMessagesManager().getMessage(key, "%player%", sender.getName()));
        return true;
    }
}

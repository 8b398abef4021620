/*
 * Sends a private message to the sender's stored reply target, looked up by UUID in the private
 * message manager and resolved to an online player. The delivery rules all come from
 * MessageCommand.send.
 */
package me.v0id.commands;

import java.util.UUID;

import me.v0id.V0idChat;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /reply <message>: a private message to the player last messaged by or to the sender.
 */
public class ReplyCommand implements CommandExecutor {

    private final V0idChat plugin;

    public ReplyCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("v0idchat.msg")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("player-only"));
            return true;
        }
        // Unlike /msg, one word is enough, since the target is not typed.
        if (args.length == 0) {
            player.sendMessage(plugin.getMessagesManager().getMessage("usage", "%usage%", "/reply <message>"));
            return true;
        }
        // No target, or a target who has left since, is refused alike.
        UUID targetId = plugin.getPrivateMessageManager().getReplyTarget(player.getUniqueId());
        // Bukkit.getPlayer finds only online players, so a stored UUID alone does not prove the
        // target can be reached.
        Player target = targetId == null ? null : Bukkit.getPlayer(targetId);
        if (target == null) {
            player.sendMessage(plugin.getMessagesManager().getMessage("reply-no-target"));
            return true;
        }
        // All arguments form the text; refusals such as disabled private messages or ignores come
        // from send.
        MessageCommand.send(plugin, player, target, String.join(" ", args));
        return true;
    }
}

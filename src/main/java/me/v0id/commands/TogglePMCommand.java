/*
 * Flips whether the sender accepts private messages, a setting the private message manager stores
 * per UUID, and tells the sender the new state.
 */
package me.v0id.commands;

import me.v0id.V0idChat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /togglepm turns the sender's private messages on or off.
 */
public class TogglePMCommand implements CommandExecutor {

    private final V0idChat plugin;

    public TogglePMCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("v0idchat.togglepm")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        // The setting is keyed by a player's UUID, so the console is refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("player-only"));
            return true;
        }
        // togglePM returns the state after flipping. True means messages are now accepted, which
        // is what MessageCommand.send checks through isPMEnabled before delivering.
        boolean enabled = plugin.getPrivateMessageManager().togglePM(player.getUniqueId());
        player.sendMessage(plugin.getMessagesManager().getMessage(enabled ? "pm-enabled" : "pm-disabled"));
        return true;
    }
}

/*
 * Clears chat for everyone online by flooding each client with blank lines, then broadcasts the
 * chat-cleared message naming the sender.
 */
package me.v0id.commands;

import me.v0id.V0idChat;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /clearchat pushes the chat history off every player's screen, then says who cleared it.
 */
public class ClearChatCommand implements CommandExecutor {

    // The client keeps 100 lines of chat history.
    private static final int BLANK_LINES = 100;

    private final V0idChat plugin;

    public ClearChatCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("v0idchat.clearchat")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        // Each online player gets BLANK_LINES empty components, so with 10 players online this
        // sends 1000 messages.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (int i = 0; i < BLANK_LINES; i++) {
                player.sendMessage(Component.empty());
            }
        }
        // The broadcast comes after the blank lines so it is the visible line left on screen. When
        // run from the console, the console's name fills %player%.
        Bukkit.broadcast(plugin.getMessagesManager().getMessage("chat-cleared", "%player%", sender.getName()));
        return true;
    }
}

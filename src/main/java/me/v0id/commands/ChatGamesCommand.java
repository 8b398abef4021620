/*
 * Routes the chat games command by its single argument: toggle flips the sender's own visibility
 * of games, and start begins a random game for admins. Anything else, including no argument or
 * extra arguments, gets the usage line. Both branches first pass the chatgames permission, and
 * start also needs v0idchat.admin.
 */
package me.v0id.commands;

import me.v0id.V0idChat;
import me.v0id.managers.ChatGamesManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /chatgames toggle hides or shows chat games for the sender; /chatgames start starts one now.
 */
public class ChatGamesCommand implements CommandExecutor {

    private final V0idChat plugin;

    public ChatGamesCommand(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("v0idchat.chatgames")) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
            return true;
        }
        ChatGamesManager games = plugin.getChatGamesManager();
        // The argument is matched ignoring case, so TOGGLE works too, and exactly one argument is
        // required.
        if (args.length == 1 && args[0].equalsIgnoreCase("toggle")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.getMessagesManager().getMessage("player-only"));
                return true;
            }
            // toggle returns the new state for this UUID, and that state picks the on or off
            // message.
            boolean on = games.toggle(player.getUniqueId());
            player.sendMessage(plugin.getMessagesManager().getMessage(on ? "chatgames-toggled-on" : "chatgames-toggled-off"));
        } else if (args.length == 1 && args[0].equalsIgnoreCase("start")) {
            if (!sender.hasPermission("v0idchat.admin")) {
                sender.sendMessage(plugin.getMessagesManager().getMessage("no-permission"));
                return true;
            }
            // A running game is never replaced; the start is refused instead.
            if (games.isGameActive()) {
                sender.sendMessage(plugin.getMessagesManager().getMessage("chatgames-already-active"));
                return true;
            }
            // The manager skips the start when too few players are online or no game type is set up.
            games.startRandomGame();
            // The game state is read again after the call because startRandomGame may decline, so
            // whether a game is running now decides between the started and not-started messages.
            sender.sendMessage(plugin.getMessagesManager().getMessage(games.isGameActive() ? "chatgames-started" : "chatgames-not-started"));
        } else {
            sender.sendMessage(plugin.getMessagesManager().getMessage("usage", "%usage%", "/chatgames <toggle|start>"));
        }
        return true;
    }
}

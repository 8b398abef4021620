/*
 * Delivers private messages between online players. onCommand checks permission, a player sender,
 * at least two arguments and an exact online target, then joins the rest into the text and calls
 * send, which ReplyCommand shares. send refuses some messages, shows each side its own line,
 * records the pair as mutual reply targets and copies the line to spies. line builds each of these
 * lines from a message key with the typed text spliced in.
 */
package me.v0id.commands;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.v0id.V0idChat;
import me.v0id.managers.SocialSpyManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * /msg <player> <message>. Holds the private message delivery that /reply uses as well.
 */
public class MessageCommand implements CommandExecutor, TabCompleter {

    private final V0idChat plugin;

    public MessageCommand(V0idChat plugin) {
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
        // At least two arguments are required: a target and at least one word of text.
        if (args.length < 2) {
            player.sendMessage(plugin.getMessagesManager().getMessage("usage", "%usage%", "/msg <player> <message>"));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(plugin.getMessagesManager().getMessage("player-not-found", "%player%", args[0]));
            return true;
        }
        // Arguments from index 1 on are rejoined with single spaces, so /msg Steve hello there
        // sends the text hello there.
        send(plugin, player, target, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        return true;
    }

    /**
     * Sends a private message from sender to target, unless the target is the sender, has private
     * messages off or ignores the sender. Both become each other's reply target, and spies other
     * than the two see the message unless one of them is exempt.
     */
    static void send(V0idChat plugin, Player sender, Player target, String text) {
        String targetName = target.getName();
        // The checks run in this order, so a self-message is refused before the target's settings
        // are looked at.
        if (target.equals(sender)) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("msg-self"));
            return;
        }
        if (!plugin.getPrivateMessageManager().isPMEnabled(target.getUniqueId())) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("msg-pm-disabled", "%player%", targetName));
            return;
        }
        // Only the target ignoring the sender blocks delivery; the sender ignoring the target does
        // not.
        if (plugin.getIgnoresManager().isIgnoring(target.getUniqueId(), sender.getUniqueId())) {
            sender.sendMessage(plugin.getMessagesManager().getMessage("msg-ignored", "%player%", targetName));
            return;
        }

        sender.sendMessage(line(plugin, "msg-sent", text, "%player%", targetName));
        target.sendMessage(line(plugin, "msg-received", text, "%player%", sender.getName()));
        // Both directions are set, so after Alex messages Steve, /reply from either one goes to
        // the other.
        plugin.getPrivateMessageManager().setReplyTarget(sender.getUniqueId(), target.getUniqueId());
        plugin.getPrivateMessageManager().setReplyTarget(target.getUniqueId(), sender.getUniqueId());

        SocialSpyManager spyManager = plugin.getSocialSpyManager();
        // The exemption check comes before the spy line is built, so an exempt conversation costs
        // no formatting.
        if (spyManager.isExempt(sender) || spyManager.isExempt(target)) return;
        // The spy line is built once and the same component goes to every spy.
        Component spyLine = line(plugin, "socialspy-format", text, "%sender%", sender.getName(), "%receiver%", targetName);
        for (UUID uuid : spyManager.getSpyingPlayers()) {
            // Spy UUIDs are resolved on each message, and a spy who is offline resolves to null
            // and is skipped.
            Player spy = Bukkit.getPlayer(uuid);
            if (spy != null && !spy.equals(sender) && !spy.equals(target)) {
                spy.sendMessage(spyLine);
            }
        }
    }

    /**
     * The typed text goes in as a plain Component after the message is parsed, so markup in it
     * stays literal.
     */
    private static Component line(V0idChat plugin, String key, String text, String... placeholders) {
        // Placeholders are filled by the messages manager first and %message% last, so typed text
        // containing %player% is not itself replaced.
        return plugin.getMessagesManager().getMessage(key, placeholders)
                .replaceText(builder -> builder.matchLiteral("%message%").replacement(Component.text(text)));
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only the first argument, the target, is completed; the words of the message get no
        // suggestions.
        if (args.length != 1) return List.of();
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase())).toList();
    }
}

package me.v0id.listeners;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.v0id.V0idChat;
import me.v0id.managers.ChatInventoryManager;
import me.v0id.managers.MentionManager;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The steps every chat line goes through, shared by the modern and the legacy chat listener. The
 * listeners only read the typed text from their event and apply the outcome to it.
 */
final class ChatPipeline {

    /**
     * What becomes of a line that is not cancelled: text is the typed text after the filter, line
     * the built line, or null when the server's own format stays.
     */
    record Outcome(String text, Component line) {
    }

    private final V0idChat plugin;

    ChatPipeline(V0idChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the steps in order on a typed line. Returns null when the line is cancelled; the player
     * has then been told why, or the line went elsewhere (staff chat, a game answer).
     */
    Outcome handle(Player player, String text) {
        // The mute is checked before staff chat, so a muted chat also stops lines typed in staff
        // chat mode unless the player has the bypass.
        if (plugin.isChatMuted() && !player.hasPermission("v0idchat.bypass.mutechat")) {
            player.sendMessage(plugin.getMessagesManager().getMessage("chat-muted"));
            return null;
        }

        // Staff chat lines skip the filter, the AFK update, games and formatting.
        if (plugin.getStaffChatManager().isInStaffChat(player)) {
            plugin.getStaffChatManager().sendStaffMessage(player, text);
            return null;
        }

        // The filter tells the player itself when it refuses the line.
        text = plugin.getChatFilterManager().filter(player, text);
        if (text == null) {
            return null;
        }

        // Activity counts only for lines the filter let through.
        if (plugin.getAfkManager().isEnabled()) {
            plugin.getAfkManager().updateActivity(player);
        }

        // A correct answer is announced by the game itself, so it is not shown again as a line.
        if (plugin.getChatGamesManager().isGameActive() && plugin.getChatGamesManager().checkAnswer(player, text)) {
            return null;
        }

        // With formatting off, inventory triggers and mentions are skipped too, and the server's
        // format is used.
        if (!plugin.getConfigManager().isChatFormatEnabled()) {
            return new Outcome(text, null);
        }

        ChatInventoryManager inventories = plugin.getChatInventoryManager();
        if (inventories.isEnabled() && inventories.containsTrigger(text)) {
            // While on cooldown, the whole line is dropped, not only the trigger.
            if (inventories.isOnCooldown(player)) {
                player.sendMessage(plugin.getMessagesManager().getMessage("chatinv-cooldown",
                        "%seconds%", String.valueOf(inventories.getRemainingCooldown(player))));
                return null;
            }

            Component trigger;
            Pattern pattern;
            // When several triggers are typed, inventory wins over ender chest, and ender chest
            // over item.
            if (inventories.hasInventoryTrigger(text)) {
                UUID snapshotId = inventories.createInventorySnapshot(player);
                trigger = inventories.buildSnapshotMessage(player, snapshotId, ChatInventoryManager.SnapshotType.INVENTORY);
                pattern = ChatInventoryManager.INV_PATTERN;
            } else if (inventories.hasEnderTrigger(text)) {
                UUID snapshotId = inventories.createEnderSnapshot(player);
                trigger = inventories.buildSnapshotMessage(player, snapshotId, ChatInventoryManager.SnapshotType.ENDER_CHEST);
                pattern = ChatInventoryManager.ENDER_PATTERN;
            } else {
                ItemStack item = player.getInventory().getItemInMainHand();
                // An empty hand gives no item line; the text then goes on as an ordinary line.
                trigger = inventories.buildItemMessage(player, item);
                // The pattern string comes from the manager for this line and is compiled each
                // time.
                pattern = Pattern.compile(inventories.getItemTriggerPattern(text));
            }

            // With no trigger component, no cooldown is set and the line goes on to mentions.
            if (trigger != null) {
                // Only the first trigger is replaced; any later one stays as typed.
                Matcher matcher = pattern.matcher(text);
                matcher.find();
                // The text before and after the match goes on either side of the trigger. For
                // example, "a X b" with X matched gives "a " and " b".
                Component line = plugin.getChatFormatManager().formatMessageWithTrigger(player,
                        text.substring(0, matcher.start()), text.substring(matcher.end()), trigger);
                // The cooldown starts only once a trigger line has been built.
                inventories.setCooldown(player);
                // A trigger line gets no mention processing.
                return new Outcome(text, line);
            }
        }

        MentionManager mentions = plugin.getMentionManager();
        if (mentions.isEnabled()) {
            MentionManager.MentionResult result = mentions.processMentions(player, text);
            Component line = plugin.getChatFormatManager().formatMessage(player, text, result);
            // Mentioned players are notified only after the line is built, and only when there is
            // at least one.
            if (!result.getMentionedPlayers().isEmpty()) {
                mentions.notifyMentionedPlayers(player, result.getMentionedPlayers(), result.isEveryoneMention());
            }
            return new Outcome(text, line);
        }

        return new Outcome(text, plugin.getChatFormatManager().formatMessage(player, text));
    }

    /**
     * Whether the viewer ignores the sender, so the line is not delivered to them.
     */
    boolean ignores(Player viewer, Player sender) {
        // Direction matters here too: the viewer's ignore of the sender hides the line, not the
        // other way round.
        return plugin.getIgnoresManager().isIgnoring(viewer.getUniqueId(), sender.getUniqueId());
    }
}

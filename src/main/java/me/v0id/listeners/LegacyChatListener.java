package me.v0id.listeners;

import me.v0id.V0idChat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Handles chat through AsyncPlayerChatEvent on servers without Paper's chat event. The built line
 * is sent to the recipients here, and the recipients are then cleared so the server sends nothing
 * of its own.
 */
public class LegacyChatListener implements Listener {

    private final ChatPipeline pipeline;

    public LegacyChatListener(V0idChat plugin) {
        this.pipeline = new ChatPipeline(plugin);
    }

    /**
     * Recipients who ignore the sender are removed before either branch, so neither the server's
     * format nor the built line reaches them.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // A null outcome cancels the event, so no one receives the line at all.
        ChatPipeline.Outcome outcome = pipeline.handle(player, event.getMessage());
        if (outcome == null) {
            event.setCancelled(true);
            return;
        }

        event.getRecipients().removeIf(recipient -> pipeline.ignores(recipient, player));

        if (outcome.line() == null) {
            // The server's own format stays, with the text as the filter left it.
            event.setMessage(outcome.text());
            return;
        }

        // Each remaining recipient gets the built line directly. The clear below then stops the
        // server from sending its own copy as well.
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(outcome.line());
        }
        // The event is left uncancelled, so the server still logs the line to its console.
        event.getRecipients().clear();
    }
}

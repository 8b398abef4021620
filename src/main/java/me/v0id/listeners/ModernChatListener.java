package me.v0id.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.v0id.V0idChat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Handles chat through Paper's AsyncChatEvent. The built line is handed to the event's renderer,
 * so the server delivers it to the viewers that are left.
 */
public class ModernChatListener implements Listener {

    private final ChatPipeline pipeline;

    public ModernChatListener(V0idChat plugin) {
        this.pipeline = new ChatPipeline(plugin);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // The pipeline works on plain text, so any styling in the sent component is lost from here
        // on.
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());

        ChatPipeline.Outcome outcome = pipeline.handle(player, text);
        if (outcome == null) {
            event.setCancelled(true);
            return;
        }

        // Only player viewers are checked. Other audiences, such as the console, always stay.
        event.viewers().removeIf(viewer -> viewer instanceof Player && pipeline.ignores((Player) viewer, player));

        if (outcome.line() == null) {
            // The server's own format stays; only a line the filter changed gets the new text.
            if (!outcome.text().equals(text)) {
                // The rebuilt component is plain text. An unchanged line keeps its original
                // component and styling.
                event.message(Component.text(outcome.text()));
            }
            return;
        }

        Component line = outcome.line();
        // Every viewer gets the same line. The source, display name and message arguments are not
        // used.
        event.renderer((source, sourceDisplayName, message, viewer) -> line);
    }
}

// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent (the modern chat event), written for this project.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled;

    /**
     * originalMessage and signedMessage are dropped here, while Paper's event keeps them for its
     * originalMessage() and signedMessage() accessors.
     */
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer,
                          Component message, Component originalMessage, SignedMessage signedMessage) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
    }

    /** Who will receive the message; mutable. */
    public Set<Audience> viewers() { return viewers; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
    public ChatRenderer renderer() { return renderer; }
    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}

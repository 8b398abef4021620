package me.v0id.listeners;

import me.v0id.V0idChat;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Counts moving and typing commands as activity. Registered only when AFK is enabled.
 */
public class AfkListener implements Listener {

    private final V0idChat plugin;

    public AfkListener(V0idChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // The move event also fires when the player only turns their head, so looking around
        // counts as activity.
        plugin.getAfkManager().updateActivity(event.getPlayer());
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // /afk itself is no activity; otherwise it would end AFK here and the command would turn
        // it straight back on.
        String command = event.getMessage().split(" ")[0].toLowerCase();
        // Only the first word is compared, lower-cased, so "/AFK now" is skipped as well.
        if (command.equals("/afk")) {
            return;
        }
        plugin.getAfkManager().updateActivity(event.getPlayer());
    }
}

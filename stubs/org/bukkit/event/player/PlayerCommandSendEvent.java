// Stand-in for Paper's org.bukkit.event.player.PlayerCommandSendEvent, written for this project.
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;

public class PlayerCommandSendEvent extends PlayerEvent {
    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        super(player);
        this.commands = commands;
    }

    /** The command names (without slash) sent to the player; removing one hides it. */
    public Collection<String> getCommands() { return commands; }
}

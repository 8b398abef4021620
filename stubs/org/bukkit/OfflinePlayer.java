// Stand-in for Paper's org.bukkit.OfflinePlayer, written for this project.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    /** The online player, or null. */
    Player getPlayer();
    boolean isOp();
}

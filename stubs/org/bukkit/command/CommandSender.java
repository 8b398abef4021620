// Stand-in for Paper's org.bukkit.command.CommandSender (with its Permissible members), written for this project.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    /** Sends a message with legacy § colour codes. */
    void sendMessage(String message);
    String getName();
    Server getServer();
    boolean hasPermission(String name);
    boolean isOp();
}

// Stand-in for Paper's io.papermc.paper.chat.ChatRenderer, written for this project.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    /** The line that the viewer sees. */
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);
}

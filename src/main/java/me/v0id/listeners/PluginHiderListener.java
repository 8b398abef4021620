/*
 * Cancels player commands whose first word is in the configured blocked list, unless the player
 * holds the configured bypass permission or v0idchat.admin. A blocked player is sent the
 * plugin-hider-message lines instead. The feature is enabled by default.
 */
package me.v0id.listeners;

import java.util.List;

import me.v0id.V0idChat;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Blocks the configured commands (such as /plugins) to hide the server's plugins from players
 */
public class PluginHiderListener implements Listener {

    private final V0idChat plugin;

    public PluginHiderListener(V0idChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfig().getBoolean("plugin-hider.enabled", true)) {
            return;
        }

        String message = event.getMessage();
        // getMessage includes the leading slash, so list entries must include it too, for example
        // "/plugins".
        String[] args = message.split(" ");

        // Only the typed command is lowercased; the list entries are compared as written, so they
        // must be lowercase to match.
        String command = args[0].toLowerCase();
        List<String> blockedCommands = plugin.getConfig().getStringList("plugin-hider.blocked-commands");

        if (blockedCommands.contains(command)) {
            String bypassPerm = plugin.getConfig().getString("plugin-hider.bypass-permission",
                    "v0idchat.bypass.pluginhider");
            // v0idchat.admin always bypasses the block, whatever the configured bypass permission
            // is.
            if (event.getPlayer().hasPermission(bypassPerm) || event.getPlayer().hasPermission("v0idchat.admin")) {
                return; // Allow
            }

            // Cancelling the event stops the command from running. The messages only replace its
            // output.
            event.setCancelled(true);

            List<Component> messages = plugin.getMessagesManager()
                    .getMessageList("plugin-hider-message");
            for (Component component : messages) {
                event.getPlayer().sendMessage(component);
            }
        }
    }
}

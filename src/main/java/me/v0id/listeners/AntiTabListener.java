package me.v0id.listeners;

import java.util.List;

import me.v0id.V0idChat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

/**
 * Removes the commands blocked by the plugin hider from the command list sent to a player, so they
 * are not offered in tab completion either.
 */
public class AntiTabListener implements Listener {

    private final V0idChat plugin;

    public AntiTabListener(V0idChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCommandSend(PlayerCommandSendEvent event) {
        // A missing key counts as enabled.
        if (!plugin.getConfig().getBoolean("plugin-hider.enabled", true)) {
            return;
        }

        // Same bypass as PluginHiderListener: whoever may run the commands also sees them.
        Player player = event.getPlayer();
        String bypassPerm = plugin.getConfig().getString("plugin-hider.bypass-permission",
                "v0idchat.bypass.pluginhider");
        // v0idchat.admin always bypasses, whatever the configured permission.
        if (player.hasPermission(bypassPerm) || player.hasPermission("v0idchat.admin")) {
            return;
        }

        // Entries are written with the slash, as in /plugins; the sent list holds names without it.
        List<String> blockedCommands = plugin.getConfig().getStringList("plugin-hider.blocked-commands");
        for (String blocked : blockedCommands) {
            // Only the exact name is removed. Each other form of a command needs its own entry.
            event.getCommands().remove(blocked.startsWith("/") ? blocked.substring(1) : blocked);
        }
    }
}

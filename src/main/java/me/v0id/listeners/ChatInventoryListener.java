package me.v0id.listeners;

import me.v0id.V0idChat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Keeps shared inventory snapshots read-only: while a player views one, every click and drag is
 * cancelled, so nothing can be taken out or put in.
 */
public class ChatInventoryListener implements Listener {

    private final V0idChat plugin;

    public ChatInventoryListener(V0idChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Any click while a snapshot is open is cancelled, including clicks in the player's own
        // inventory below it.
        if (event.getWhoClicked() instanceof Player player && plugin.getChatInventoryManager().isViewing(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags are a separate event, so cancelling clicks alone would not stop items being
        // dragged in.
        if (event.getWhoClicked() instanceof Player player && plugin.getChatInventoryManager().isViewing(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            // Clearing the viewer on close keeps the player's later clicks in other inventories
            // from being cancelled.
            plugin.getChatInventoryManager().removeViewer(player);
        }
    }
}

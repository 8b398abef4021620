/*
 * Locks the two color menus and turns clicks in them into configured actions. A click is
 * recognised by the inventory holder being a ChatColorMenu or NickColorMenu. It is then routed,
 * with that menu's config, to handleMenuClick, which looks up the item at the clicked slot and
 * runs its left- or right-click actions through the GUI manager.
 */
package me.v0id.gui;

import me.v0id.V0idChat;
import me.v0id.models.GuiMenuConfig;
import me.v0id.models.GuiMenuItem;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class GuiListener implements Listener {

    private final V0idChat plugin;

    public GuiListener(V0idChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory inventory = event.getInventory();
        InventoryHolder holder = inventory.getHolder();

        if (holder instanceof ChatColorMenu chatColorMenu) {
            handleMenuClick(event, chatColorMenu.getMenuConfig());
        } else if (holder instanceof NickColorMenu nickColorMenu) {
            handleMenuClick(event, nickColorMenu.getMenuConfig());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags are never menu actions; cancelled so no item can be dropped into a menu slot.
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof ChatColorMenu || holder instanceof NickColorMenu) {
            event.setCancelled(true);
        }
    }

    private void handleMenuClick(InventoryClickEvent event, GuiMenuConfig menuConfig) {
        // The click is cancelled before any check, so items can't be taken or moved even when no
        // action runs or the menu has no config.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (menuConfig == null) {
            return;
        }

        int slot = event.getRawSlot();
        // Raw slots from 0 to size-1 are the menu itself, higher ones are the player's own
        // inventory below it, and negative ones are clicks outside the window, so these run
        // nothing.
        if (slot < 0 || slot >= event.getInventory().getSize()) {
            return;
        }

        GuiMenuItem menuItem = menuConfig.getItem(slot);
        if (menuItem == null) {
            return;
        }

        // Execute actions based on click type
        boolean shouldClose = false;
        // Shift-clicks count as left or right clicks, and other clicks such as middle or
        // number-key run nothing.
        if (event.isLeftClick()) {
            shouldClose = plugin.getGuiManager().executeActions(player, menuItem.getLeftClickActions());
        } else if (event.isRightClick()) {
            shouldClose = plugin.getGuiManager().executeActions(player, menuItem.getRightClickActions());
        }

        // executeActions reports whether the actions want the menu closed.
        if (shouldClose) {
            player.closeInventory();
        }
    }
}

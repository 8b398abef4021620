// Stand-in for Paper's org.bukkit.entity.HumanEntity, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    @Override
    PlayerInventory getInventory();
    Inventory getEnderChest();
    /** Opens the inventory, closing any other; returns the new view. */
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
}

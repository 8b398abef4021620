// Stand-in for Paper's org.bukkit.inventory.PlayerInventory, written for this project.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Slots 0-35 storage (0-8 the hotbar), 36-39 armour (boots, leggings, chestplate, helmet), 40 off hand. */
public interface PlayerInventory extends Inventory {
    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    @Override
    HumanEntity getHolder();
}

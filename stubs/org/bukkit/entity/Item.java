// Stand-in for Paper's org.bukkit.entity.Item (a dropped item), written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}

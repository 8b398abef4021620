// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean right;

    /** A plain left or right click on a raw slot of the view (top inventory first, then the player's). */
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean rightClick) {
        super(view);
        this.rawSlot = rawSlot;
        this.right = rightClick;
    }

    public int getRawSlot() { return rawSlot; }
    /**
     * Every click here is left or right; Bukkit's number-key clicks are neither.
     */
    public boolean isLeftClick() { return !right; }
    public boolean isRightClick() { return right; }

    /** The item in the clicked slot, or null. Raw slots past the top inventory are the player's storage, then hotbar. */
    public ItemStack getCurrentItem() {
        int top = getView().getTopInventory().getSize();
        if (rawSlot < 0) return null;
        if (rawSlot < top) return getView().getTopInventory().getItem(rawSlot);
        int bottom = rawSlot - top;
        return getView().getBottomInventory().getItem(bottom < 27 ? bottom + 9 : bottom - 27);
    }
}

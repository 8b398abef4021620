// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent, written for this project.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = rawSlots;
    }

    /** The raw slots of the view that the drag covers. */
    public Set<Integer> getRawSlots() { return rawSlots; }
}

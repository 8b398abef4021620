// Stand-in for a Paper inventory, written for this project: a chest-like inventory (and the base of the player's).
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    final ItemStack[] slots;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** The title it was created with (shown by the view). */
    public Component title() {
        return title;
    }

    /** How many slots addItem and getStorageContents cover. */
    int storageSize() {
        return slots.length;
    }

    @Override public int getSize() { return slots.length; }
    @Override public synchronized ItemStack getItem(int index) { return slots[index]; }
    @Override public InventoryHolder getHolder() { return holder; }

    /** Stores a copy; null, air or an empty stack clears the slot. */
    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null element fails here with a NullPointerException, where Paper rejects it with
            // an IllegalArgumentException.
            int left = item.getAmount();
            // The stack limit here is only the material's maximum stack size; Paper also caps it
            // by the inventory's own maximum stack size.
            int max = item.getType().getMaxStackSize();
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack slot = slots[s];
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int add = Math.min(left, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + add);
                    left -= add;
                }
            }
            for (int s = 0; s < storageSize() && left > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(left, max));
                    slots[s] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[storageSize()];
        System.arraycopy(slots, 0, out, 0, out.length);
        return out;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }
}

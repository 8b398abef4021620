// Stand-in for a Paper player inventory, written for this project.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 41 slots: 0-35 storage (0-8 hotbar, 0 held), 36-39 boots, leggings, chestplate, helmet, 40 off hand. */
final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private final HumanEntity owner;

    StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, net.kyori.adventure.text.Component.text("Inventory"));
        this.owner = owner;
    }

    @Override int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return owner; }
    /**
     * The main hand is fixed to slot 0 here; Paper uses whichever hotbar slot is selected.
     */
    @Override public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        ItemStack[] out = new ItemStack[4];
        System.arraycopy(slots, 36, out, 0, 4);
        return out;
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}

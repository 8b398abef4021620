// Stand-in for a Paper world, written for this project: the one world "world", which records dropped items.
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    private final List<ItemStack> drops = StandInServer.syncList();

    @Override
    public String getName() {
        return "world";
    }

    /** Records a copy of the item; returns the dropped item entity. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack copy = item.clone();
        drops.add(copy);
        UUID id = UUID.randomUUID();
        return StandInServer.proxy(Item.class, "Item[" + id + "]", Map.of(
                "getItemStack", a -> copy, "getLocation", a -> location.clone(), "getWorld", a -> this,
                "getUniqueId", a -> id, "getName", a -> "Item"));
    }

    /** The items dropped so far, in order. */
    public List<ItemStack> drops() {
        synchronized (drops) {
            return List.copyOf(drops);
        }
    }
}

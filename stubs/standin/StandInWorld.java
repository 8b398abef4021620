// Stand-in for a Paper world, written for this project: the one world "world".
package standin;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    @Override
    public String getName() {
        return "world";
    }

    /** Returns the dropped item entity, holding a copy of the item. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack copy = item.clone();
        UUID id = UUID.randomUUID();
        // The item stays exactly at the location, unlike Paper, which scatters it.
        return StandInServer.proxy(Item.class, "Item[" + id + "]", Map.of(
                "getItemStack", a -> copy, "getLocation", a -> location.clone(), "getWorld", a -> this,
                "getUniqueId", a -> id, "getName", a -> "Item"));
    }
}

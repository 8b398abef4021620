// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta, written for this project.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * Neither serializable nor a persistent data holder here, unlike Bukkit's ItemMeta.
 */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component displayName);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    boolean hasEnchants();
    void addItemFlags(ItemFlag... itemFlags);
    boolean hasItemFlag(ItemFlag flag);
    ItemMeta clone();
}

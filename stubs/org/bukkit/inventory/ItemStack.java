// Stand-in for Paper's org.bukkit.inventory.ItemStack, written for this project.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.event.HoverEventSource;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, HoverEventSource<HoverEvent.ShowItem> {
    private final Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** True when the stack carries a non-empty meta. */
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta (null for air); changes show only after setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new Meta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : ((Meta) itemMeta).clone();
        // Always true here, even for air; Bukkit returns false when the meta does not fit the
        // item's type.
        return true;
    }

    /** Same type and meta, any amount. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && type == stack.type && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || meta.equals(stack.meta));
    }

    @Override
    public HoverEvent<HoverEvent.ShowItem> asHoverEvent(UnaryOperator<HoverEvent.ShowItem> op) {
        // Only type and amount go into the hover here; Paper's hover also carries the item's name,
        // lore and other data.
        return HoverEvent.showItem(op.apply(HoverEvent.ShowItem.showItem(type.getKey(), amount)));
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /** The one ItemMeta implementation: name, lore, enchantments and flags. */
    private static final class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore;
        private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

        boolean isEmpty() { return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty(); }

        @Override public boolean hasDisplayName() { return displayName != null; }
        @Override public Component displayName() { return displayName; }
        @Override public void displayName(Component displayName) { this.displayName = displayName; }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
        @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
        @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
        @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

        @Override
        public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            // ignoreLevelRestriction is not read, so any level is stored; Bukkit refuses a level
            // outside the enchantment's range and returns false unless the flag is true.
            return !Objects.equals(enchants.put(ench, level), level);
        }

        @Override
        public Meta clone() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.lore = lore;
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Meta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                    && enchants.equals(m.enchants) && flags.equals(m.flags);
        }

        @Override
        public int hashCode() { return Objects.hash(displayName, lore, enchants, flags); }

        @Override
        public String toString() {
            return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags + "}";
        }
    }
}

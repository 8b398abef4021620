// Stand-in for Paper's org.bukkit.enchantments.Enchantment, written for this project.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    /**
     * Only lure exists here; Paper defines every vanilla enchantment.
     */
    public static final Enchantment LURE = of("lure");

    private static Enchantment of(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Enchantment() {
            @Override
            public NamespacedKey getKey() { return k; }
        };
    }

    public abstract NamespacedKey getKey();

    @Override
    public String toString() { return "Enchantment[" + getKey() + "]"; }
}

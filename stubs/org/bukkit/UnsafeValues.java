// Stand-in for Paper's org.bukkit.UnsafeValues, written for this project.
package org.bukkit;

import org.bukkit.advancement.Advancement;

public interface UnsafeValues {
    /** Registers an advancement from its JSON; returns it. */
    Advancement loadAdvancement(NamespacedKey key, String advancement);
    boolean removeAdvancement(NamespacedKey key);
}

// Stand-in for Paper's org.bukkit.advancement.Advancement, written for this project.
package org.bukkit.advancement;

import java.util.Collection;

import org.bukkit.NamespacedKey;

public interface Advancement {
    NamespacedKey getKey();
    Collection<String> getCriteria();
}

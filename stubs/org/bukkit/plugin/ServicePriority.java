// Stand-in for Paper's org.bukkit.plugin.ServicePriority, written for this project.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}

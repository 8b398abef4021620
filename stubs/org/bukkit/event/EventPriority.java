// Stand-in for Paper's org.bukkit.event.EventPriority, written for this project: handlers run in this order.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}

// Stand-in for Paper's org.bukkit.attribute.Attribute (an enum in 1.20.6/1.21.1), written for this project.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH
}

// Stand-in for Paper's org.bukkit.attribute.AttributeInstance, written for this project.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}

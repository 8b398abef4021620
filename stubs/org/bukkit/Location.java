// Stand-in for Paper's org.bukkit.Location, written for this project.
package org.bukkit;

public class Location implements Cloneable {
    private final World world;
    /**
     * Immutable, no yaw or pitch; Paper's Location is mutable.
     */
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override
    public Location clone() { return new Location(world, x, y, z); }
}

// Stand-in for Paper's org.bukkit.entity.Entity, written for this project.
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    /** Folia's scheduler for this entity. */
    EntityScheduler getScheduler();
}

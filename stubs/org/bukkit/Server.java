// Stand-in for Paper's org.bukkit.Server, written for this project (members the plugin calls).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server; as an audience it forwards to every online player and the console. */
public interface Server extends ForwardingAudience {
    String getName();
    Logger getLogger();
    PluginManager getPluginManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    ConsoleCommandSender getConsoleSender();
    int broadcast(Component message);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    UnsafeValues getUnsafe();
    Advancement getAdvancement(NamespacedKey key);
    boolean getOnlineMode();
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    AsyncScheduler getAsyncScheduler();
}

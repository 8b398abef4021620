package me.v0id.hooks;

import java.util.HashSet;
import java.util.Set;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reads groups through the LuckPerms service registered with the server. A player LuckPerms has
 * not loaded has no groups.
 */
public class LuckPermsHook {

    /**
     * The lookup runs on every call, so the result follows LuckPerms being registered or removed
     * later.
     */
    public static boolean isAvailable() {
        return getLuckPerms() != null;
    }

    /**
     * The primary group and every group the player inherits.
     */
    public static Set<String> getPlayerGroups(Player player) {
        Set<String> groups = new HashSet<>();
        User user = getUser(player);
        // An empty set, never null, is returned when LuckPerms is absent or the user is not
        // loaded.
        if (user == null) return groups;
        // The result is a set, so a primary group that is also inherited appears once.
        groups.add(user.getPrimaryGroup());
        for (Group group : user.getInheritedGroups(user.getQueryOptions())) {
            groups.add(group.getName());
        }
        return groups;
    }

    /**
     * The primary group, or an empty string when LuckPerms has no user for the player.
     */
    public static String getPlayerGroup(Player player) {
        User user = getUser(player);
        // An empty string, never null, is returned when there is no user.
        return user != null ? user.getPrimaryGroup() : "";
    }

    private static User getUser(Player player) {
        LuckPerms luckPerms = getLuckPerms();
        return luckPerms != null ? luckPerms.getUserManager().getUser(player.getUniqueId()) : null;
    }

    private static LuckPerms getLuckPerms() {
        // The provider is fetched on every call rather than cached.
        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        return provider != null ? provider.getProvider() : null;
    }
}

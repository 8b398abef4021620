/*
 * Keeps an in-memory map from each player to the set of players they ignore and answers ignore
 * checks from it alone, without touching the database. Changes update the cache at once and are
 * written to the database on an async task; preloadPlayer fills the cache from the database in the
 * background. Until that load finishes, isIgnoring returns false for anything not added in the
 * meantime. clearPlayerCache drops a player's entries so a later preload starts fresh.
 */
package me.v0id.managers;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.v0id.V0idChat;
import me.v0id.utils.SchedulerUtils;

import org.bukkit.entity.Player;

public class IgnoresManager {
    private final V0idChat plugin;
    private final Map<UUID, Set<UUID>> ignoreCache;
    private final Set<UUID> loadedPlayers;

    public IgnoresManager(V0idChat plugin) {
        this.plugin = plugin;
        this.ignoreCache = new ConcurrentHashMap<>();
        this.loadedPlayers = ConcurrentHashMap.newKeySet();
    }

    public void preloadPlayer(UUID player) {
        SchedulerUtils.runAsync(plugin, () -> {
            // Merged into any cached set, so an ignore added before this query returns is kept.
            Set<UUID> ignoredPlayers = plugin.getDatabaseManager().getIgnoredPlayers(player);
            ignoreCache.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).addAll(ignoredPlayers);
            loadedPlayers.add(player);
        });
    }

    public boolean addIgnore(UUID ignorer, UUID ignored) {
        // The cache changes before the async write, so the ignore applies to the very next
        // message; the method always returns true.
        ignoreCache.computeIfAbsent(ignorer, k -> ConcurrentHashMap.newKeySet()).add(ignored);
        SchedulerUtils.runAsync(plugin, () -> plugin.getDatabaseManager().addIgnore(ignorer, ignored));
        return true;
    }

    public boolean removeIgnore(UUID ignorer, UUID ignored) {
        // A player with no cached set has nothing to remove locally; the database delete is still
        // queued.
        if (ignoreCache.containsKey(ignorer)) {
            ignoreCache.get(ignorer).remove(ignored);
        }
        SchedulerUtils.runAsync(plugin, () -> plugin.getDatabaseManager().removeIgnore(ignorer, ignored));
        return true;
    }

    public boolean isIgnoring(UUID ignorer, UUID ignored) {
        return ignoreCache.getOrDefault(ignorer, Collections.emptySet()).contains(ignored);
    }

    public void clearPlayerCache(UUID player) {
        ignoreCache.remove(player);
        loadedPlayers.remove(player);
    }

    /**
     * Refuses ignoring oneself and any target holding the "v0idchat.notignorable" permission.
     */
    public boolean canIgnore(Player ignorer, Player target) {
        return !ignorer.getUniqueId().equals(target.getUniqueId()) &&
                !target.hasPermission("v0idchat.notignorable");
    }
}

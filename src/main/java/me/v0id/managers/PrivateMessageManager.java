package me.v0id.managers;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.v0id.V0idChat;
import me.v0id.utils.SchedulerUtils;

public class PrivateMessageManager {
    private final V0idChat plugin;
    /**
     * Maps each player to the player a reply goes to; entries stay until removeReplyTarget or
     * clearAllReplyTargets.
     */
    private final ConcurrentHashMap<UUID, UUID> replyTargets;
    private final ConcurrentHashMap<UUID, Boolean> pmStatusCache;

    public PrivateMessageManager(V0idChat plugin) {
        this.plugin = plugin;
        this.replyTargets = new ConcurrentHashMap<>();
        this.pmStatusCache = new ConcurrentHashMap<>();
    }

    /**
     * Sets the reply target for a player.
     * @param player The player who is replying.
     * @param target The player they are replying to.
     */
    public void setReplyTarget(UUID player, UUID target) {
        replyTargets.put(player, target);
    }

    /**
     * Gets the current reply target for a player.
     * @param player The player to check.
     * @return The UUID of the reply target, or null.
     */
    public UUID getReplyTarget(UUID player) {
        return replyTargets.get(player);
    }

    /**
     * Removes a player's reply target and their cached PM status.
     * @param player The player to clean up.
     */
    public void removeReplyTarget(UUID player) {
        replyTargets.remove(player);
        pmStatusCache.remove(player);
    }

    /**
     * Clears all reply targets and cached PM statuses from memory.
     */
    public void clearAllReplyTargets() {
        replyTargets.clear();
        pmStatusCache.clear();
    }

    /**
     * Checks if a player has PMs enabled, using the in-memory cache.
     * @param player The player to check.
     * @return true if PMs are enabled or not cached, false otherwise.
     */
    public boolean isPMEnabled(UUID player) {
        // Players with no cache entry count as enabled, so the default is true until preloadPlayer
        // runs.
        return pmStatusCache.getOrDefault(player, true);
    }

    /**
     * Loads a player's PM preference from the database into the cache.
     * @param player UUID of the player to preload.
     */
    public void preloadPlayer(UUID player) {
        // Reads the database on the calling thread.
        boolean enabled = plugin.getDatabaseManager().hasPMsEnabled(player);
        pmStatusCache.put(player, enabled);
    }

    /**
     * Toggles a player's PM preference.
     * This updates the cache immediately and then saves to the DB asynchronously.
     * @param player The player to toggle.
     * @return The new status (true if enabled, false if disabled).
     */
    public boolean togglePM(UUID player) {
        // The toggle starts from the cached or default value, not from the database, so toggling
        // before preloadPlayer treats PMs as enabled.
        boolean current = isPMEnabled(player);
        boolean newState = !current;
        // The cache is written before the async save, so isPMEnabled shows the new state even if
        // the save has not run yet.
        pmStatusCache.put(player, newState);

        SchedulerUtils.runAsync(plugin, () ->
            plugin.getDatabaseManager().setPMsEnabled(player, newState)
        );

        return newState;
    }
}

package me.v0id.managers;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class SocialSpyManager {
    /**
     * Concurrent set so toggles and reads from different threads do not clash. The state is kept
     * in memory only and is lost on restart.
     */
    private final Set<UUID> spyingPlayers = ConcurrentHashMap.newKeySet();

    /** Permission to use SocialSpy */
    public static final String PERMISSION_SPY = "v0idchat.socialspy";

    /** Permission to be exempt from being spied on */
    public static final String PERMISSION_EXEMPT = "v0idchat.socialspy.exempt";

    /**
     * Toggles SocialSpy for a player.
     * @return true if spy was enabled, false if disabled.
     */
    public boolean toggleSpy(Player player) {
        UUID uuid = player.getUniqueId();
        // contains followed by remove or add is not atomic; two toggles for the same player at the
        // same moment can both see the same state.
        if (spyingPlayers.contains(uuid)) {
            spyingPlayers.remove(uuid);
            return false;
        } else {
            spyingPlayers.add(uuid);
            return true;
        }
    }

    /**
     * Checks if a player is currently spying.
     */
    public boolean isSpying(Player player) {
        return spyingPlayers.contains(player.getUniqueId());
    }

    /**
     * Checks if a player is exempt from being spied on.
     */
    public boolean isExempt(Player player) {
        return player.hasPermission(PERMISSION_EXEMPT);
    }

    public Set<UUID> getSpyingPlayers() {
        // Returns a copy, so callers can iterate while players toggle.
        return new HashSet<>(spyingPlayers);
    }

    /**
     * Removes a player from the spy list (for cleanup).
     */
    public void removePlayer(UUID uuid) {
        spyingPlayers.remove(uuid);
    }
}

/*
 * Tracks which players are AFK and when each last acted. A repeating task started by reload flags
 * online players who stayed idle past the timeout. updateActivity clears the flag on activity and
 * toggleAfk flips it manually; both announce changes either to everyone or only to the player.
 * Join and quit reset a player's entries. reload cancels the previous task before starting a new
 * one, and shutdown cancels it and empties both collections.
 */
package me.v0id.managers;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.v0id.V0idChat;
import me.v0id.utils.Reloadable;
import me.v0id.utils.SchedulerUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * AFK Manager
 * Tracks AFK status of players and handles auto-AFK after inactivity.
 */
public class AfkManager implements Reloadable {

    private final V0idChat plugin;
    /**
     * Concurrent collections let updateActivity, the timer task and the join/quit handlers change
     * them without external locking.
     */
    private final Set<UUID> afkPlayers;
    private final Map<UUID, Long> lastActivity;

    private boolean enabled;
    private int timeoutSeconds;
    private boolean broadcastEnabled;

    private SchedulerUtils.TaskWrapper checkTask;

    public AfkManager(V0idChat plugin) {
        this.plugin = plugin;
        this.afkPlayers = ConcurrentHashMap.newKeySet();
        this.lastActivity = new ConcurrentHashMap<>();
        reload();
    }

    @Override
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("afk.enabled", true);
        // The timeout is in seconds. A value of 0 or less starts no timer, but manual toggling
        // still works.
        this.timeoutSeconds = plugin.getConfig().getInt("afk.timeout", 300);
        this.broadcastEnabled = plugin.getConfig().getBoolean("afk.broadcast", true);

        // The old timer is cancelled first so repeated reloads never leave two checks running.
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }

        if (enabled && timeoutSeconds > 0) {
            // 400 ticks is 20 seconds at 20 ticks per second, so with the default 300 s timeout an
            // idle player is flagged between 300 and 320 seconds after their last activity.
            checkTask = SchedulerUtils.runTimer(plugin, this::checkAutoAfk, 400L, 400L);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAfk(UUID uuid) {
        return afkPlayers.contains(uuid);
    }

    /**
     * Toggles manual AFK for a player
     * 
     * @return true if the player is now AFK, false if they are no longer AFK
     */
    public boolean toggleAfk(Player player) {
        UUID uuid = player.getUniqueId();
        if (afkPlayers.contains(uuid)) {
            setNotAfk(player);
            return false;
        } else {
            setAfk(player);
            return true;
        }
    }

    /**
     * Records activity for a player. If they were AFK, they are no longer AFK.
     */
    public void updateActivity(Player player) {
        UUID uuid = player.getUniqueId();
        lastActivity.put(uuid, System.currentTimeMillis());
        // The removal is the check, so of two threads arriving together only one announces.
        if (afkPlayers.remove(uuid)) {
            // setNotAfk removes the UUID again, which has no effect here, then stamps activity and
            // sends the "afk-no-longer" announcement.
            setNotAfk(player);
        }
    }

    private void setAfk(Player player) {
        afkPlayers.add(player.getUniqueId());
        lastActivity.put(player.getUniqueId(), System.currentTimeMillis());

        if (broadcastEnabled) {
            // broadcastEnabled chooses between announcing to everyone and telling only the player.
            Bukkit.broadcast(plugin.getMessagesManager().getMessage("afk-now", "%player%", player.getName()));
        } else {
            player.sendMessage(plugin.getMessagesManager().getMessage("afk-now", "%player%", player.getName()));
        }
    }

    private void setNotAfk(Player player) {
        afkPlayers.remove(player.getUniqueId());
        lastActivity.put(player.getUniqueId(), System.currentTimeMillis());

        if (broadcastEnabled) {
            Bukkit.broadcast(plugin.getMessagesManager().getMessage("afk-no-longer", "%player%", player.getName()));
        } else {
            player.sendMessage(plugin.getMessagesManager().getMessage("afk-no-longer", "%player%", player.getName()));
        }
    }

    public void handleJoin(UUID uuid) {
        lastActivity.put(uuid, System.currentTimeMillis());
        afkPlayers.remove(uuid); // Reset on join
    }

    public void handleQuit(UUID uuid) {
        lastActivity.remove(uuid);
        afkPlayers.remove(uuid);
    }

    private void checkAutoAfk() {
        if (timeoutSeconds <= 0)
            return;
        long now = System.currentTimeMillis();
        long timeoutMs = timeoutSeconds * 1000L;

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            if (afkPlayers.contains(uuid))
                continue;
            // Players with this permission are never flagged automatically, but they can still
            // toggle AFK manually.
            if (player.hasPermission("v0idchat.bypass.afk"))
                continue;

            // A player with no recorded activity defaults to now, giving 0 elapsed, so they are
            // not flagged on this pass.
            long lastAct = lastActivity.getOrDefault(uuid, now);
            // Example: with a 300 s timeout, timeoutMs is 300000; a player last active 301000 ms
            // ago is set AFK.
            if (now - lastAct >= timeoutMs) {
                setAfk(player);
            }
        }
    }

    public void shutdown() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
        afkPlayers.clear();
        lastActivity.clear();
    }
}

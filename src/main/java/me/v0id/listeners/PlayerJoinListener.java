/*
 * Handles player join and quit at HIGHEST priority. It suppresses the vanilla join and quit lines,
 * preloads per-player manager data on join and clears it on quit, and broadcasts configurable
 * join, first-join and quit announcements through chat, action bar and title. On join, the
 * database upsert runs on an async task and reports whether the player is new. That result is
 * passed back to the main thread, where join messages and the MOTD are sent only if the player is
 * still online. An available update is announced to the player 60 ticks after join.
 */
package me.v0id.listeners;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import me.v0id.V0idChat;
import me.v0id.hooks.PlaceholderAPIHook;
import me.v0id.utils.HeadRenderer;
import me.v0id.utils.SchedulerUtils;
import me.v0id.utils.SkinFetcher;
import me.v0id.utils.Utils;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Player Join Listener
 * Handles player join/quit events, MOTD, and caching.
 */
public class PlayerJoinListener implements Listener {

    private final V0idChat plugin;
    /**
     * One MiniMessage parser is shared by every send in this listener. Messages are built as
     * MiniMessage strings and deserialized only at send time.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();

    public PlayerJoinListener(V0idChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Processes config message placeholders and tags
     */
    private String processConfigMessage(String message) {
        // A missing config string becomes an empty string, so callers can always deserialize the
        // result without a null check.
        if (message == null)
            return "";

        // {prefix} is substituted before the center tag is processed, so centering works on the
        // final text with the prefix already inserted.
        message = message.replace("{prefix}", plugin.getMessagesManager().getPrefix());
        message = Utils.processCenterTag(message);
        return message;
    }

    /**
     * Bukkit runs HIGHEST after all lower priorities except MONITOR, so nulling the join message
     * here overrides anything earlier listeners set.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();

        // Preload player data into cache so it's ready when they chat
        plugin.getIgnoresManager().preloadPlayer(uuid);
        // Unlike the ignores preload above, these three preloads run on an async task so the join
        // handler does not wait on them.
        SchedulerUtils.runAsync(plugin, () -> {
            plugin.getChatColorManager().preloadPlayer(uuid);
            plugin.getNickColorManager().preloadPlayer(uuid);
            plugin.getPrivateMessageManager().preloadPlayer(uuid);
        });

        // Handle AFK join
        if (plugin.getAfkManager().isEnabled()) {
            // handleJoin stamps the current time as last activity and clears any leftover AFK
            // flag, without announcing anything.
            plugin.getAfkManager().handleJoin(uuid);
        }

        // Async database upsert and check if first join
        if (!plugin.getConfig().getBoolean("events.enabled", true)) {
            event.joinMessage(null);
            SchedulerUtils.runAsync(plugin, () -> plugin.getDatabaseManager().upsertPlayer(uuid, playerName));
            return;
        }

        event.joinMessage(null);

        SchedulerUtils.runAsync(plugin, () -> {
            // A single call both records the player and returns whether this is their first join.
            // That boolean picks between the first-join and normal join messages.
            boolean isFirstJoin = plugin.getDatabaseManager().upsertPlayerAndCheckFirstJoin(uuid, playerName);

            // The sends are moved back to the main thread with runTask. The player is looked up
            // again by UUID because they may have left while the database call ran.
            SchedulerUtils.runTask(plugin, () -> {
                Player onlinePlayer = Bukkit.getPlayer(uuid);
                if (onlinePlayer != null && onlinePlayer.isOnline()) {
                    processJoinMessages(onlinePlayer, isFirstJoin);
                    processMOTD(onlinePlayer);
                }
            });
        });

        // Update check — notify via chat 3 seconds after join
        if (plugin.getUpdateChecker() != null && plugin.getUpdateChecker().isUpdateAvailable()) {
            // The player is re-fetched by UUID when the delayed task fires because they may quit
            // within the 60-tick wait.
            SchedulerUtils.runLater(plugin, () -> {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && p.isOnline()) {
                    plugin.getUpdateChecker().notifyPlayer(p);
                }
            }, 60L);
        }
    }

    private void processJoinMessages(Player player, boolean isFirstJoin) {
        // A first join whose first-join section is disabled falls through to the normal join
        // message. For example, a new player with events.first-join.enabled false gets "+ name".
        if (isFirstJoin && plugin.getConfig().getBoolean("events.first-join.enabled", true)) {
            broadcastEventMessage("events.first-join", player, "<gold>⭐ <yellow>{player} <gold>joined the server for the first time!", "ENTITY_PLAYER_LEVELUP");
        } else {
            broadcastEventMessage("events.join-messages", player, "<green>+ <gray>{player}", "ENTITY_PLAYER_LEVELUP");
        }
    }

    private void processMOTD(Player player) {
        if (!plugin.getConfig().getBoolean("MOTD.enabled", false)) {
            return;
        }

        // MOTD.delay is in seconds and is converted to ticks: the default of 2 gives 40 ticks.
        long delay = plugin.getConfig().getLong("MOTD.delay", 2L) * 20L;
        boolean showHead = plugin.getConfig().getBoolean("MOTD.player-head", true);
        String headChar = plugin.getConfig().getString("MOTD.head-character", "█");

        if (showHead) {
            // The head is fetched asynchronously and the send is scheduled from the completion
            // callback, so the MOTD delay starts once the head is ready, not at join.
            SkinFetcher.fetchPlayerHead(player.getUniqueId()).thenAccept(headImage -> {
                List<String> headLines = HeadRenderer.renderHead(headImage, headChar);

                SchedulerUtils.runLater(plugin, () -> {
                    if (player.isOnline()) {
                        // The MOTD lines are read when the task runs, so a config reload between
                        // join and send is reflected.
                        List<String> motdLines = plugin.getConfig().getStringList("MOTD.message");
                        List<String> combinedLines = HeadRenderer.combineWithMotd(headLines, motdLines);

                        for (String line : combinedLines) {
                            line = line.replace("{player}", player.getName());
                            // PlaceholderAPI is called directly only when it is loaded. The event
                            // broadcasts go through PlaceholderAPIHook instead.
                            if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
                                line = PlaceholderAPI.setPlaceholders(player, line);
                            }

                            // The per-line order is {player}, then PlaceholderAPI, then {prefix}
                            // and centering, then MiniMessage parsing.
                            String processedLine = processConfigMessage(line);

                            player.sendMessage(mm.deserialize(processedLine));
                        }
                    }
                }, delay);
            });
        } else {
            // Without a head, each line gets the same processing as in the head branch, and the
            // send is scheduled directly with the same delay.
            SchedulerUtils.runLater(plugin, () -> {
                if (player.isOnline()) {
                    List<String> motdLines = plugin.getConfig().getStringList("MOTD.message");
                    for (String line : motdLines) {
                        line = line.replace("{player}", player.getName());
                        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
                            line = PlaceholderAPI.setPlaceholders(player, line);
                        }

                        String processedLine = processConfigMessage(line);

                        player.sendMessage(mm.deserialize(processedLine));
                    }
                }
            }, delay);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // With events disabled, the quit line is still suppressed and the caches are still
        // cleared, but nothing is broadcast.
        if (!plugin.getConfig().getBoolean("events.enabled", true)) {
            event.quitMessage(null);
            cleanupPlayerCaches(player);
            return;
        }

        event.quitMessage(null);
        broadcastEventMessage("events.quit-messages", player, "<red>- <gray>{player}", "ENTITY_VILLAGER_NO");
        cleanupPlayerCaches(player);
    }

    /**
     * basePath selects a config section with three independent channels: chat (on by default),
     * action bar and title (both off by default). For example, "events.quit-messages" reads
     * "events.quit-messages.chat.message" and falls back to defaultMsg.
     */
    private void broadcastEventMessage(String basePath, Player player, String defaultMsg, String defaultSound) {
        if (plugin.getConfig().getBoolean(basePath + ".chat.enabled", true)) {
            String message = plugin.getConfig().getString(basePath + ".chat.message", defaultMsg);
            message = message.replace("{player}", player.getName());
            // Only the chat channel gets {prefix} and center-tag processing. The action bar and
            // title only get {player} and placeholders.
            message = processConfigMessage(message);
            message = PlaceholderAPIHook.setPlaceholders(player, message);
            Bukkit.broadcast(mm.deserialize(message));

            if (plugin.getConfig().getBoolean(basePath + ".chat.sound.enabled", false)) {
                // The sound name must match a Sound constant, such as "ENTITY_VILLAGER_NO". An
                // unknown name throws IllegalArgumentException, which is logged and skips only the
                // sound, since the message is already sent.
                String soundName = plugin.getConfig().getString(basePath + ".chat.sound.value", defaultSound);
                float volume = (float) plugin.getConfig().getDouble(basePath + ".chat.sound.volume", 1.0);
                float pitch = (float) plugin.getConfig().getDouble(basePath + ".chat.sound.pitch", 1.0);

                try {
                    Sound sound = Sound.valueOf(soundName);
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        // The sound is played at each listener's own location, so every online
                        // player hears it at the configured volume.
                        p.playSound(p.getLocation(), sound, volume, pitch);
                    }
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Invalid sound effect in config: " + soundName);
                }
            }
        }

        if (plugin.getConfig().getBoolean(basePath + ".actionbar.enabled", false)) {
            String actionbarMsg = plugin.getConfig().getString(basePath + ".actionbar.message", "");
            // An empty action bar message is skipped even when the channel is enabled.
            if (!actionbarMsg.isEmpty()) {
                actionbarMsg = actionbarMsg.replace("{player}", player.getName());
                actionbarMsg = PlaceholderAPIHook.setPlaceholders(player, actionbarMsg);
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.sendActionBar(mm.deserialize(actionbarMsg));
                }
            }
        }

        if (plugin.getConfig().getBoolean(basePath + ".title.enabled", false)) {
            String titleText = plugin.getConfig().getString(basePath + ".title.title", "");
            String subtitleText = plugin.getConfig().getString(basePath + ".title.subtitle", "");

            titleText = titleText.replace("{player}", player.getName());
            subtitleText = subtitleText.replace("{player}", player.getName());

            titleText = PlaceholderAPIHook.setPlaceholders(player, titleText);
            subtitleText = PlaceholderAPIHook.setPlaceholders(player, subtitleText);

            int fadeIn = plugin.getConfig().getInt(basePath + ".title.fade-in", 10);
            int stay = plugin.getConfig().getInt(basePath + ".title.stay", 40);
            int fadeOut = plugin.getConfig().getInt(basePath + ".title.fade-out", 10);

            // Title times are configured in ticks and converted at 50 ms per tick. The defaults of
            // 10, 40 and 10 give 500 ms, 2000 ms and 500 ms.
            Title.Times times = Title.Times.times(
                    Duration.ofMillis(fadeIn * 50L),
                    Duration.ofMillis(stay * 50L),
                    Duration.ofMillis(fadeOut * 50L));

            Title title = Title
                    .title(mm.deserialize(titleText), mm.deserialize(subtitleText), times);

            for (Player p : Bukkit.getOnlinePlayers()) {
                p.showTitle(title);
            }
        }
    }

    /**
     * Removes this player's entries from each manager. AFK state is touched only when AFK is
     * enabled, matching the join side.
     */
    private void cleanupPlayerCaches(Player player) {
        UUID uuid = player.getUniqueId();
        plugin.getIgnoresManager().clearPlayerCache(uuid);
        plugin.getChatFilterManager().removePlayer(uuid);
        plugin.getChatColorManager().clearPlayerCache(uuid);
        plugin.getNickColorManager().clearPlayerCache(uuid);
        plugin.getSocialSpyManager().removePlayer(uuid);
        plugin.getPrivateMessageManager().removeReplyTarget(uuid);
        if (plugin.getAfkManager().isEnabled()) {
            plugin.getAfkManager().handleQuit(uuid);
        }
    }

}

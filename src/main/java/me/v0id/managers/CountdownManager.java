/*
 * Tracks timed countdowns shown to all players either as a boss bar or as an action bar, keyed by
 * a random UUID. The constructor restores unexpired countdowns from countdowns.yml, then starts a
 * repeating task that redraws every countdown and drops any whose target time has passed. Boss
 * bars are created once, when a countdown starts or is loaded, and shown to the whole server;
 * players who join later get them from the join handler. shutdown() must run on disable: it stops
 * the timer, writes the still-active countdowns back to the file, and only then clears them, since
 * clearing first would leave nothing to save.
 */
package me.v0id.managers;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.v0id.V0idChat;
import me.v0id.utils.SchedulerUtils;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class CountdownManager implements Listener {

    private final V0idChat plugin;
    private final MiniMessage mm;
    /**
     * Shared between command callers and the timer task; the concurrent map lets the timer remove
     * finished entries while iterating.
     */
    private final Map<UUID, Countdown> activeCountdowns;
    private SchedulerUtils.TaskWrapper updateTask;

    public CountdownManager(V0idChat plugin) {
        this.plugin = plugin;
        this.mm = MiniMessage.miniMessage();
        this.activeCountdowns = new ConcurrentHashMap<>();
        // Loading comes before the timer starts, so restored countdowns are redrawn from the first
        // run.
        loadCountdowns();
        startUpdateTask();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Turns strings like "90m" into milliseconds (90 * 60 * 1000 = 5,400,000), accepting one unit
     * letter in either case and surrounding whitespace; anything else returns -1.
     */
    public long parseDuration(String durationStr) {
        Pattern pattern = Pattern.compile("^(\\d+)([smhdw])$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(durationStr.trim());

        if (!matcher.matches()) {
            return -1;
        }

        long value = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2).toLowerCase();

        return switch (unit) {
            case "s" -> value * 1000;
            case "m" -> value * 60 * 1000;
            case "h" -> value * 60 * 60 * 1000;
            case "d" -> value * 24 * 60 * 60 * 1000;
            case "w" -> value * 7 * 24 * 60 * 60 * 1000;
            default -> -1;
        };
    }

    /**
     * Reads a "yyyy-MM-dd" date plus an optional "HH:mm" time (midnight when null) in the server's
     * default time zone and returns epoch milliseconds, or -1 if either part does not fit the
     * pattern.
     */
    public long parseDateTime(String dateStr, String timeStr) {
        try {
            String dateTimeStr = dateStr + " " + (timeStr != null ? timeStr : "00:00");
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
            LocalDateTime dateTime = LocalDateTime.parse(dateTimeStr, formatter);
            return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    /**
     * Accepts only lowercase unit letters and no surrounding whitespace, so it is stricter than
     * what parseDuration will parse.
     */
    public boolean isDurationFormat(String str) {
        return str.matches("^\\d+[smhdw]$");
    }

    public UUID startCountdown(String type, long targetTimeMs, String message) {
        UUID id = UUID.randomUUID();
        long startTimeMs = System.currentTimeMillis();
        // Measured from now so that boss bar progress starts at 1.0; a target already in the past
        // gives zero or less, and the timer removes such a countdown on its next run.
        long totalDurationMs = targetTimeMs - startTimeMs;

        Countdown countdown = new Countdown(type, targetTimeMs, totalDurationMs, message);

        // Only "bossbar" gets a persistent bar; "actionbar" is redrawn by the timer, and any other
        // type is stored and expires without being displayed.
        if (type.equalsIgnoreCase("bossbar")) {
            Component displayComponent = mm.deserialize(formatDisplay(message, targetTimeMs - startTimeMs));
            BossBar bossBar = BossBar.bossBar(displayComponent, 1.0f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
            countdown.setBossBar(bossBar);
            // Showing on the server audience reaches players online now; later joiners are handled
            // in onPlayerJoin.
            Bukkit.getServer().showBossBar(bossBar);
        }

        activeCountdowns.put(id, countdown);
        plugin.debugLog("Started countdown " + id + " of type " + type + " with message: " + message);
        return id;
    }

    /**
     * Unknown ids are a no-op; the bar must be hidden explicitly because removing the map entry
     * alone would leave it on screen.
     */
    public void stopCountdown(UUID id) {
        Countdown countdown = activeCountdowns.remove(id);
        if (countdown != null && countdown.getBossBar() != null) {
            Bukkit.getServer().hideBossBar(countdown.getBossBar());
        }
    }

    public void stopAllCountdowns() {
        // Iterates over a copy of the keys because stopCountdown removes from the map.
        for (UUID id : new ArrayList<>(activeCountdowns.keySet())) {
            stopCountdown(id);
        }
    }

    public int stopCountdownsByType(String type) {
        // Matching ids are gathered first and stopped afterwards, so the map is not changed while
        // its entry set is being walked; the type match ignores case.
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, Countdown> entry : activeCountdowns.entrySet()) {
            if (entry.getValue().getType().equalsIgnoreCase(type)) {
                toRemove.add(entry.getKey());
            }
        }
        int count = 0;
        for (UUID id : toRemove) {
            stopCountdown(id);
            count++;
        }
        return count;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.debugLog("Player join detected: " + event.getPlayer().getName() + ". Active countdowns: " + activeCountdowns.size());
        for (Countdown countdown : activeCountdowns.values()) {
            if (countdown.getType().equalsIgnoreCase("bossbar") && countdown.getBossBar() != null) {
                event.getPlayer().showBossBar(countdown.getBossBar());
                plugin.debugLog("Showing bossbar to " + event.getPlayer().getName());
            }
        }
    }

    /**
     * Breaks the time into days, hours, minutes and seconds, skipping zero larger units but always
     * ending with seconds: 90,061,000 ms gives "1d 1h 1m 1s", 3,600,000 gives "1h 0s", and
     * anything under one second gives "0s".
     */
    public String formatTimeRemaining(long millisRemaining) {
        if (millisRemaining <= 0) return "0s";

        long seconds = millisRemaining / 1000;
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        sb.append(seconds).append("s");

        return sb.toString().trim();
    }

    /**
     * Fills the {message} and {time} placeholders of the "countdown-format" message; callers parse
     * the result as MiniMessage.
     */
    private String formatDisplay(String message, long millisRemaining) {
        String timeFormatted = formatTimeRemaining(millisRemaining);
        return plugin.getMessagesManager().getMessageString("countdown-format",
                "{message}", message,
                "{time}", timeFormatted
        );
    }

    private void startUpdateTask() {
        // First run after 20 and then every 20 in the scheduler's units; the wrapper is kept so
        // shutdown can cancel it.
        updateTask = SchedulerUtils.runTimer(plugin, this::updateAllCountdowns, 20L, 20L);
    }

    private void updateAllCountdowns() {
        long currentTime = System.currentTimeMillis();
        for (Map.Entry<UUID, Countdown> entry : activeCountdowns.entrySet()) {
            Countdown countdown = entry.getValue();
            // Remaining time is always computed against the wall clock, so a missed run does not
            // drift the display.
            long remaining = countdown.getTargetTimeMs() - currentTime;

            if (remaining <= 0) {
                if (countdown.getBossBar() != null) {
                    Bukkit.getServer().hideBossBar(countdown.getBossBar());
                }
                // Removing during iteration is allowed by the concurrent map's weakly consistent
                // iterator.
                activeCountdowns.remove(entry.getKey());
                plugin.debugLog("Countdown " + entry.getKey() + " finished");
                continue;
            }

            String displayMsg = formatDisplay(countdown.getMessage(), remaining);
            Component displayComponent = mm.deserialize(displayMsg);

            if (countdown.getType().equalsIgnoreCase("bossbar") && countdown.getBossBar() != null) {
                BossBar bossBar = countdown.getBossBar();
                bossBar.name(displayComponent);
                // Fraction of the original span still left, e.g. 15,000 of 60,000 ms gives 0.25;
                // clamping keeps it inside the 0 to 1 range a boss bar accepts, even when the
                // stored total is zero or smaller than what remains.
                float progress = (float) remaining / countdown.getTotalDurationMs();
                progress = Math.max(0.0f, Math.min(1.0f, progress));
                bossBar.progress(progress);
            } else if (countdown.getType().equalsIgnoreCase("actionbar")) {
                // Action bar text fades, so it is resent to every online player on each run.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.sendActionBar(displayComponent);
                }
            }
        }
    }

    public void shutdown() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        saveCountdowns();
        stopAllCountdowns();
    }

    private void saveCountdowns() {
        File file = new File(plugin.getDataFolder(), "countdowns.yml");
        plugin.debugLog("Saving countdowns to " + file.getAbsolutePath());
        // The existing file is loaded and every top-level key cleared, so countdowns no longer
        // active do not survive into the saved file.
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        for (String key : config.getKeys(false)) {
            config.set(key, null);
        }

        int count = 0;
        for (Map.Entry<UUID, Countdown> entry : activeCountdowns.entrySet()) {
            UUID id = entry.getKey();
            Countdown countdown = entry.getValue();
            // Boss bars are not stored; loadCountdowns rebuilds them from the type and message.
            config.set(id.toString() + ".type", countdown.getType());
            config.set(id.toString() + ".targetTimeMs", countdown.getTargetTimeMs());
            config.set(id.toString() + ".totalDurationMs", countdown.getTotalDurationMs());
            config.set(id.toString() + ".message", countdown.getMessage());
            count++;
        }

        try {
            config.save(file);
            plugin.debugLog("Saved " + count + " countdowns.");
        } catch (IOException e) {
            // A failed write is logged and not rethrown, so shutdown continues to stop all
            // countdowns.
            plugin.getLogger().log(Level.SEVERE, "Could not save countdowns.yml!", e);
        }
    }

    private void loadCountdowns() {
        File file = new File(plugin.getDataFolder(), "countdowns.yml");
        plugin.debugLog("Loading countdowns from " + file.getAbsolutePath());
        if (!file.exists()) {
            plugin.debugLog("countdowns.yml does not exist.");
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        // One timestamp is taken for the whole load so every entry is judged against the same
        // instant.
        long currentTime = System.currentTimeMillis();
        int loaded = 0;

        for (String key : config.getKeys(false)) {
            try {
                // Each top-level key must be a UUID string; a bad key, or a missing type that
                // makes equalsIgnoreCase throw, is caught below and only that entry is skipped.
                UUID id = UUID.fromString(key);
                String type = config.getString(key + ".type");
                // Bukkit returns 0 for a missing long, so an entry without a target time counts as
                // expired.
                long targetTimeMs = config.getLong(key + ".targetTimeMs");
                long totalDurationMs = config.getLong(key + ".totalDurationMs");
                String message = config.getString(key + ".message");

                plugin.debugLog("Found countdown " + id + ": target=" + targetTimeMs + ", now=" + currentTime);

                if (targetTimeMs > currentTime) {
                    // The saved total duration is kept, so a restored boss bar resumes at the
                    // progress it had rather than starting full.
                    Countdown countdown = new Countdown(type, targetTimeMs, totalDurationMs, message);
                    if (type.equalsIgnoreCase("bossbar")) {
                        long remaining = targetTimeMs - currentTime;
                        Component displayComponent = mm.deserialize(formatDisplay(message, remaining));
                        BossBar bossBar = BossBar.bossBar(displayComponent, 1.0f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
                        countdown.setBossBar(bossBar);
                        Bukkit.getServer().showBossBar(bossBar);
                    }
                    activeCountdowns.put(id, countdown);
                    plugin.debugLog("Loaded countdown " + id);
                    loaded++;
                } else {
                    plugin.debugLog("Countdown " + id + " has expired (target < now).");
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load countdown: " + key, e);
            }
        }
        plugin.debugLog("Loaded " + loaded + " active countdowns.");
    }

    public int getActiveCount() {
        return activeCountdowns.size();
    }

    /**
     * Holder for one countdown; everything but the boss bar is fixed at creation, and the bar is
     * set only for the "bossbar" type.
     */
    private static class Countdown {
        private final String type;
        private final long targetTimeMs;
        private final long totalDurationMs;
        private final String message;
        private BossBar bossBar;

        public Countdown(String type, long targetTimeMs, long totalDurationMs, String message) {
            this.type = type;
            this.targetTimeMs = targetTimeMs;
            this.totalDurationMs = totalDurationMs;
            this.message = message;
        }

        public String getType() { return type; }
        public long getTargetTimeMs() { return targetTimeMs; }
        public long getTotalDurationMs() { return totalDurationMs; }
        public String getMessage() { return message; }
        public BossBar getBossBar() { return bossBar; }
        public void setBossBar(BossBar bossBar) { this.bossBar = bossBar; }
    }
}

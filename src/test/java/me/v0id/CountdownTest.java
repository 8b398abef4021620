/*
 * Starts countdowns through the plugin's countdown manager and reads them back as boss bar titles
 * and action bars. Remaining time is formatted as days, hours, minutes and seconds and refreshed
 * as ticks pass. A boss bar countdown is shown to players who join later and is reloaded from
 * countdowns.yml after a restart. durationRules pins parsing, format checks and formatting of the
 * manager's time helpers.
 */
package me.v0id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;

import me.v0id.managers.CountdownManager;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Countdowns started by another plugin through getCountdownManager().
 */
class CountdownTest extends PluginTest {

    private static String name(BossBar bar) {
        return PlainTextComponentSerializer.plainText().serialize(bar.name());
    }

    @Test
    void bossBarCountsDownAndReachesLateJoiners() throws Exception {
        StandInPlayer alice = server.join("Alice");
        // The end lies 60.5 s ahead and shows as "1m 0s", so the part below a second is dropped.
        plugin.getCountdownManager().startCountdown("bossbar", System.currentTimeMillis() + 60_500, "<red>Sale");
        BossBar bar = alice.bossBars().iterator().next();
        assertEquals("Sale » 1m 0s", name(bar));

        // After 600 ms and one second of ticks, the title has dropped below a minute and progress
        // below full.
        Thread.sleep(600);
        server.tick(20);
        assertTrue(name(bar).matches("Sale » 5\\ds"), name(bar));
        assertTrue(bar.progress() < 1.0f);
        // A later joiner is shown the same bar object, not a copy.
        assertEquals(Set.of(bar), server.join("Bob").bossBars());
    }

    @Test
    void bossBarSurvivesRestart() {
        // One hour ahead; after restart the countdown is read back from countdowns.yml and still
        // shows "59m 5Xs".
        plugin.getCountdownManager().startCountdown("bossbar", System.currentTimeMillis() + 3_600_000, "Event");
        restart();

        assertTrue(new File(dataFolder, "countdowns.yml").exists());
        Set<BossBar> bars = server.join("Alice").bossBars();
        assertEquals(1, bars.size());
        assertTrue(name(bars.iterator().next()).matches("Event » 59m 5\\ds"), name(bars.iterator().next()));
    }

    @Test
    void actionBarCountdownReachesPlayers() throws Exception {
        StandInPlayer alice = server.join("Alice");
        plugin.getCountdownManager().startCountdown("actionbar", System.currentTimeMillis() + 90_000, "Drop");
        // An action bar countdown creates no boss bar.
        assertTrue(alice.bossBars().isEmpty());
        // The short sleep puts the remaining time under 90 s, so the refresh shows 1m 2Xs rather
        // than 1m 30s.
        Thread.sleep(10);

        server.tick(20);

        String last = alice.actionBars().get(alice.actionBars().size() - 1);
        assertTrue(last.matches("Drop » 1m 2\\ds"), last);
    }

    @Test
    void durationRules() {
        CountdownManager countdowns = plugin.getCountdownManager();
        // Input is trimmed and the unit is case-insensitive; w is weeks, so 2w is 2 × 7 ×
        // 86,400,000 = 1,209,600,000 ms.
        assertEquals(90_000, countdowns.parseDuration(" 90s "));
        assertEquals(2 * 3_600_000, countdowns.parseDuration("2H"));
        assertEquals(1_209_600_000L, countdowns.parseDuration("2w"));
        // A compound value or an unknown unit gives -1.
        assertEquals(-1, countdowns.parseDuration("1h30m"));
        assertEquals(-1, countdowns.parseDuration("5x"));

        // isDurationFormat is stricter than parseDuration: it takes a lowercase unit after the
        // number only.
        assertTrue(countdowns.isDurationFormat("5m"));
        assertFalse(countdowns.isDurationFormat("5M"));
        assertFalse(countdowns.isDurationFormat("m5"));

        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, one of each unit.
        assertEquals("1d 1h 1m 1s", countdowns.formatTimeRemaining(90_061_000));
        // Zero minutes are left out but zero seconds are kept, and the 999 ms are dropped.
        assertEquals("1h 0s", countdowns.formatTimeRemaining(3_600_999));
        // A negative remaining time shows as "0s".
        assertEquals("0s", countdowns.formatTimeRemaining(-5));
    }
}

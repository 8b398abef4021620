/*
 * Checks the announcer end to end and the text rules it uses. A player joins, ticks are advanced
 * to fixed absolute points, and the chat lines, action bars, titles, boss bars and toasts she
 * received are compared in order. beforeStart writes a short-delay announcer.yml so every rotation
 * fires within a hundred ticks. Separate tests call TextAnimator.generateFrames directly to pin
 * frame counts and key frames per animation type. They also call the centre-tag helpers to pin how
 * much padding plain and bold text get.
 */
package me.v0id;

import static me.v0id.utils.TextAnimator.AnimationType.FADE;
import static me.v0id.utils.TextAnimator.AnimationType.FLASH;
import static me.v0id.utils.TextAnimator.AnimationType.GLITCH;
import static me.v0id.utils.TextAnimator.AnimationType.NONE;
import static me.v0id.utils.TextAnimator.AnimationType.SCROLL;
import static me.v0id.utils.TextAnimator.AnimationType.TYPEWRITER;
import static me.v0id.utils.TextAnimator.AnimationType.WAVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.v0id.utils.MessageUtils;
import me.v0id.utils.TextAnimator;
import me.v0id.utils.TextAnimator.AnimationType;
import me.v0id.utils.Utils;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The announcer rotations of announcer.yml as the ticks bring them, and the text rules they use.
 */
class AnnouncerTest extends PluginTest {

    /**
     * Ticks already advanced in this test, so tickTo can take absolute tick numbers.
     */
    private long now;

    @Override
    protected void beforeStart() throws Exception {
        // Delays are in seconds, so chat fires every 20 ticks, the action bar every 40, title and
        // boss bar every 60 and the toast every 80.
        Files.writeString(dataFolder.toPath().resolve("announcer.yml"), """
                chat:
                  enabled: true
                  delay: 1
                  messages:
                    1: ["<center><gray>Hi", "second line"]
                    2: ["third line"]
                actionbar:
                  enabled: true
                  delay: 2
                  messages:
                    - "Plain bar"
                    - {text: "<red>Fade", animation: FADE, duration: 6, animation-speed: 2}
                title:
                  enabled: true
                  delay: 3
                  messages:
                    - {title: "Hey", subtitle: "sub", animation: TYPEWRITER, animation-speed: 1}
                bossbar:
                  enabled: true
                  delay: 3
                  messages:
                    - {text: "Drain", color: RED, duration: 1, progress-direction: DRAIN}
                toast:
                  enabled: true
                  delay: 4
                  messages:
                    - {title: "Toast", description: "desc", icon: EMERALD, frame: TASK}
                """);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Advances only the difference: tickTo(60) then tickTo(70) runs ten more ticks, not seventy.
     */
    private void tickTo(long tick) {
        server.tick(tick - now);
        now = tick;
    }

    /** Chat every 20 ticks, action bar every 40, title and boss bar every 60, toast every 80. */
    @Test
    void rotationsComeWithTheTicks() {
        // Join broadcasts are turned off so the exact chat list below holds only announcer lines.
        plugin.getConfig().set("events.enabled", false);
        StandInPlayer alice = server.join("Alice");
        server.awaitAsync();
        // The gray tag leaves no plain text, and the centre tag pads "Hi" by 38 spaces, the same
        // pad the centring test below expects.
        String centred = " ".repeat(38) + "Hi";

        // Chat fired at 20, 40 and 60: group 1 (two lines), group 2, then group 1 again as the
        // rotation wraps. The action bar fired once at 40, and the boss bar appeared at 60 at full
        // progress.
        tickTo(60);
        assertEquals(List.of(centred, "second line", "third line", centred, "second line"), alice.chat());
        assertEquals(List.of("Plain bar"), alice.actionBars());
        BossBar bar = alice.bossBars().iterator().next();
        assertEquals("Drain", plain(bar.name()));
        assertEquals(BossBar.Color.RED, bar.color());
        assertEquals(1f, bar.progress());

        // The draining bar lasts one second (20 ticks), so ten ticks in it stands at half.
        tickTo(70);
        assertEquals(0.5f, bar.progress(), 0.001f);
        // Twenty ticks after it appeared the bar is gone.
        tickTo(80);
        assertTrue(alice.bossBars().isEmpty());

        // By tick 100 the typewriter title from tick 60 has sent thirteen frames: two partial
        // ones, then the full word eleven times. The thirteenth frame (index 12) carries a
        // three-second stay.
        tickTo(100);
        List<String> frames = new ArrayList<>(List.of("H", "He"));
        frames.addAll(Collections.nCopies(11, "Hey"));
        assertEquals(frames, alice.titles().stream().map(t -> plain(t.title())).toList());
        assertEquals("sub", plain(alice.titles().get(0).subtitle()));
        assertEquals(Duration.ofSeconds(3), alice.titles().get(12).times().stay());
        // The fade message from tick 80 shows as plain "Fade" in each frame because colours do not
        // survive plain serialization; three frames have arrived by tick 100.
        assertEquals(List.of("Plain bar", "Fade", "Fade", "Fade"), alice.actionBars());
        assertEquals(List.of("Toast\ndesc"), alice.toasts());
    }

    /**
     * Every call animates the same bold "Hello", so the counts below depend only on type, count
     * and width.
     */
    private static List<String> frames(AnimationType type, int count, int width) {
        return TextAnimator.generateFrames("<b>Hello", type, null, null, count, width);
    }

    @Test
    void animatorFrameCountsPerType() {
        // Typewriter ignores the requested count: 5 + 10 frames for the five letters of Hello.
        assertEquals(5 + 10, frames(TYPEWRITER, 7, 0).size());
        assertEquals(7, frames(WAVE, 7, 0).size());
        // A count of zero gives wave 40 frames.
        assertEquals(40, frames(WAVE, 0, 0).size());
        // Scroll with width 3 gives 5 + 3 + 1 frames for five letters.
        assertEquals(5 + 3 + 1, frames(SCROLL, 7, 3).size());
        List<String> glitch = frames(GLITCH, 7, 0);
        // Glitch gives one frame more than asked, and its last frame is the plain white word with
        // the bold tag gone.
        assertEquals(8, glitch.size());
        assertEquals("<#FFFFFF>Hello</#FFFFFF>", glitch.get(7));
        List<String> fade = frames(FADE, 7, 0);
        // Fade runs from white in the first frame to #00e5ff in the seventh.
        assertEquals(List.of("<#ffffff>Hello</#ffffff>", "<#00e5ff>Hello</#00e5ff>"), List.of(fade.get(0), fade.get(6)));
        List<String> flash = frames(FLASH, 7, 0);
        assertEquals(7, flash.size());
        // Flash frames are equal at indexes 0 and 4 but differ at 4 and 5.
        assertEquals(flash.get(0), flash.get(4));
        assertNotEquals(flash.get(4), flash.get(5));
        // Text with no visible characters comes back as a single frame equal to the input.
        assertEquals(List.of("<b></b>"), TextAnimator.generateFrames("<b></b>", WAVE, null, null, 7, 0));
        // parseType trims and ignores case; an unknown name falls back to NONE.
        assertEquals(List.of(FADE, NONE), List.of(TextAnimator.parseType(" fade "), TextAnimator.parseType("sparkle")));
    }

    @Test
    void centreTagIsRemovedAndTheLinePadded() {
        // MessageUtils.parse removes both tags, and the plain result keeps the same 38-space pad
        // as "Hi" alone, with the "!" after it.
        assertEquals(" ".repeat(38) + "Hi!", plain(MessageUtils.parse("<center>Hi</center>!")));
        // Bold glyphs are a pixel wider, so the same text gets less padding.
        assertEquals(" ".repeat(31) + "WWWWWWWWWW", Utils.processCenterTag("<center>WWWWWWWWWW</center>"));
        // A centre tag without its closing tag still centres, and the bold tags stay in the
        // returned string while only shortening the pad.
        assertEquals(" ".repeat(30) + "<b>WWWWWWWWWW</b>", Utils.processCenterTag("<center><b>WWWWWWWWWW</b>"));
        assertEquals("no tag", Utils.processCenterTag("no tag"));
    }
}

/*
 * Drives /v0idchat as an op and checks what another player receives and what the sender reads
 * back. Each send type is checked for its receiver effect, its confirmation line and how
 * underscores in arguments become spaces. Usage replies are checked for each missing-argument
 * depth. Further tests pin that reload rereads messages.yml from disk and which values tab
 * completion offers after each argument.
 */
package me.v0id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * /v0idchat send (besides chat, see SupportClassesTest), its usage lines, /v0idchat reload and tab completion.
 */
class BroadcastCommandTest extends PluginTest {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private StandInPlayer admin;
    private StandInPlayer alice;

    @BeforeEach
    void joinPlayers() {
        // Join broadcasts are off so admin.chat() holds only the command replies asserted below.
        plugin.getConfig().set("events.enabled", false);
        // The op joins first; it is the sender, and Alice is the receiver.
        admin = server.joinOp("Admin");
        alice = server.join("Alice");
        server.awaitAsync();
    }

    @Test
    void sendReachesPlayersAndTheBossBarHidesAfterItsSeconds() {
        admin.command("/v0idchat send actionbar <gold>Restart soon");
        // Underscores in the title argument become spaces, so Big_News shows as "Big News" and the
        // rest of the line becomes the subtitle.
        admin.command("/v0idchat send title Big_News <gray>read the board");
        // Arguments are name, seconds, colour; 2 seconds is 40 ticks.
        admin.command("/v0idchat send bossbar Event_starts 2 RED");
        // Toast arguments are frame, icon material and a title with underscores, and the remaining
        // words become the description.
        admin.command("/v0idchat send toast CHALLENGE EMERALD Well_done You did it");

        assertEquals(List.of("Restart soon"), alice.actionBars());
        Title title = alice.titles().get(0);
        assertEquals("Big News / read the board", PLAIN.serialize(title.title()) + " / " + PLAIN.serialize(title.subtitle()));
        BossBar bar = alice.bossBars().iterator().next();
        assertEquals("Event starts", PLAIN.serialize(bar.name()));
        assertEquals(BossBar.Color.RED, bar.color());
        assertEquals(List.of("Well done\nYou did it"), alice.toasts());
        // Each send answers the sender with its own prefixed confirmation, in command order.
        assertEquals(List.of("[v0idChat] Action bar broadcast.", "[v0idChat] Title broadcast.",
                "[v0idChat] Boss bar broadcast.", "[v0idChat] Toast broadcast."), admin.chat());

        // The boss bar is still shown after 39 ticks and gone at tick 40, exactly two seconds.
        server.tick(39);
        assertEquals(1, alice.bossBars().size());
        server.tick(1);
        assertTrue(alice.bossBars().isEmpty());
    }

    @Test
    void missingArgumentsShowTheUsage() {
        // Each line stops one argument short at a different depth, or names an unknown type.
        for (String line : List.of("/v0idchat", "/v0idchat send", "/v0idchat send title", "/v0idchat send toast GOAL DIAMOND",
                "/v0idchat send firework")) {
            admin.command(line);
        }

        // Each depth answers with its own usage line; the unknown type lists the five valid types.
        assertEquals(List.of("[v0idChat] Usage: /v0idchat <reload|send>", "[v0idChat] Usage: /v0idchat send <type> [args]",
                "[v0idChat] Usage: /v0idchat send title <title> [subtitle]",
                "[v0idChat] Usage: /v0idchat send toast <frame> <material> <title> [description]",
                "[v0idChat] Usage: /v0idchat send <chat|actionbar|title|bossbar|toast>"), admin.chat());
    }

    @Test
    void reloadRereadsMessages() throws Exception {
        Path messages = dataFolder.toPath().resolve("messages.yml");
        // Only the file on disk changes, so the new usage text can appear only if reload reads
        // messages.yml again.
        Files.writeString(messages, Files.readString(messages).replace("<red>Usage: <gray>%usage%", "Try %usage%"));

        admin.command("/v0idchat reload");
        admin.command("/v0idchat");

        // Reload reports its elapsed time in whole milliseconds, which varies, so it is matched by
        // pattern.
        assertTrue(admin.chat().get(0).matches("\\[v0idChat] Reloaded in \\d+ms\\."), admin.chat().toString());
        assertEquals("[v0idChat] Try /v0idchat <reload|send>", admin.chat().get(1));
    }

    @Test
    void tabCompletionFollowsTheArguments() {
        assertEquals(List.of("reload", "send"), admin.tabComplete("/v0idchat "));
        assertEquals(List.of("chat", "actionbar", "title", "bossbar", "toast"), admin.tabComplete("/v0idchat send "));
        // Boss bar colours are offered only after the name and seconds arguments.
        assertEquals(List.of("PINK", "BLUE", "RED", "GREEN", "YELLOW", "PURPLE", "WHITE"),
                admin.tabComplete("/v0idchat send bossbar Hi 5 "));
        assertEquals(List.of("GOAL", "TASK", "CHALLENGE"), admin.tabComplete("/v0idchat send toast "));
    }
}

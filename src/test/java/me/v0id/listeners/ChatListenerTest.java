/*
 * Walks each stage of chat handling with typed lines: mute and its bypass, staff chat mode, word
 * censoring, the filter cooldown, chat game answers, mentions, ignores, the format switch, literal
 * markup, and the legacy AsyncPlayerChatEvent path. Settings are changed in memory, or by writing
 * YAML into dataFolder and calling the matching manager's reload. Bob's received lines then show
 * the final text each reader got.
 */
package me.v0id.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.v0id.PluginTest;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Each step of the chat pipeline, seen from lines typed by stand-in players.
 */
class ChatListenerTest extends PluginTest {

    @Test
    void mutedChatIsRefusedUnlessBypassed() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer dave = server.join("Dave", "v0idchat.bypass.mutechat");
        StandInPlayer bob = server.join("Bob");
        // The mute is set before ready, so its announcement is cleared from everyone's lines.
        plugin.toggleChatMute();
        ready(alice, dave, bob);

        alice.chat("hello");
        dave.chat("still talking");

        // Alice gets the refusal and then Dave's line, because Dave holds the bypass permission.
        assertEquals(List.of("[v0idChat] The chat is muted right now.", "Dave » still talking"), alice.chat());
        assertEquals(List.of("Dave » still talking"), bob.chat());
    }

    @Test
    void staffChatModeSendsTheLineToStaffOnly() {
        StandInPlayer staff = server.join("Staff", "v0idchat.staffchat");
        StandInPlayer bob = server.join("Bob");
        staff.command("/staffchat");
        ready(staff, bob);

        staff.chat("secret plan");

        // In staff chat mode the typed line goes out as a staff line, and Bob gets nothing.
        assertEquals(List.of("[Staff] Staff: secret plan"), staff.chat());
        assertTrue(bob.chat().isEmpty());
    }

    @Test
    void blockedWordsAreCensored() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        ready(alice, bob);

        alice.chat("you IDIOT");

        // Upper-case "IDIOT" is still matched; it becomes three stars, so the word's length is not
        // kept.
        assertEquals(List.of("Alice » you ***"), bob.chat());
    }

    @Test
    void filterCooldownRefusesTheNextLine() {
        // Sets a 2-second cooldown, so the second line sent right away is refused.
        plugin.getConfig().set("chat-filter.cooldown-seconds", 2);
        plugin.getChatFilterManager().reload();
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        ready(alice, bob);

        alice.chat("one");
        alice.chat("two");

        assertEquals(List.of("Alice » one"), bob.chat());
        // Index 1, because index 0 is Alice's own copy of "one".
        assertEquals("[v0idChat] Please wait 2s before chatting again.", alice.chat().get(1));
    }

    @Test
    void correctGameAnswerIsAnnouncedNotShownAsALine() throws Exception {
        // One player minimum, only the type-it game and one word, so startRandomGame can only ask
        // for "banana".
        Files.writeString(new File(dataFolder, "chatgames.yml").toPath(), """
                min-players: 1
                types: {type-it: true}
                words: [banana]
                messages:
                  type-it:
                    start: ["Type %word%!"]
                    winner: ["%player% typed %answer% first"]
                """);
        plugin.getChatGamesManager().reload();
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        plugin.getChatGamesManager().startRandomGame();
        ready(alice, bob);

        alice.chat("banana");

        // Bob sees only the winner line, not Alice's answer as chat, and the game has ended.
        assertEquals(List.of("Alice typed banana first"), bob.chat());
        assertFalse(plugin.getChatGamesManager().isGameActive());
    }

    @Test
    void mentionIsHighlightedAndNoticed() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        ready(alice, bob);

        alice.chat("hey bob");

        // Lower-case "bob" is rewritten as "@Bob", and only Bob gets the action bar and the sound.
        assertEquals(List.of("Alice » hey @Bob"), bob.chat());
        assertEquals(List.of("Alice mentioned you!"), bob.actionBars());
        assertEquals(List.of(Sound.ENTITY_EXPERIENCE_ORB_PICKUP), bob.sounds());
        assertTrue(alice.actionBars().isEmpty());
    }

    @Test
    void ignorerDoesNotGetTheLine() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        server.settle();
        // Carol ignores Alice before ready clears the lines.
        carol.command("/ignore Alice");
        ready(alice, bob, carol);

        alice.chat("hello");

        assertEquals(List.of("Alice » hello"), bob.chat());
        assertTrue(carol.chat().isEmpty());
    }

    @Test
    void formatOffKeepsTheServerFormat() throws Exception {
        // Turns formatting off, and the config manager reload reads the new file.
        Files.writeString(new File(dataFolder, "chatformats.yml").toPath(), "settings:\n  enabled: false\n");
        plugin.getConfigManager().reload();
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        ready(alice, bob);

        alice.chat("hello stupid");

        // The server's "<Alice>" format is kept, while censoring still turns "stupid" into ***.
        assertEquals(List.of("<Alice> hello ***"), bob.chat());
    }

    @Test
    void typedMarkupStaysText() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        ready(alice, bob);

        alice.chat("<red>hi</red> <click:run_command:/op Alice>x");

        // Tags and click syntax reach Bob as text.
        assertEquals(List.of("Alice » <red>hi</red> <click:run_command:/op Alice>x"), bob.chat());
    }

    @Test
    void legacyChatEventIsHandledTheSame() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        server.settle();
        carol.command("/ignore Alice");
        // The legacy listener is registered by hand, and the event is then fired straight through
        // the plugin manager.
        server.getPluginManager().registerEvents(new LegacyChatListener(plugin), plugin);
        ready(alice, bob, carol);

        // A mutable set, because the check after the event expects it to be emptied.
        Set<Player> recipients = new HashSet<>(List.of(alice, bob, carol));
        // The first argument marks the event as async; the text mixes markup and a blocked word.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, alice, "<b>you</b> idiot", recipients);
        server.getPluginManager().callEvent(event);

        // The event is not cancelled, but its recipient set is emptied. Bob gets the formatted
        // line with <b> kept literal and the word censored, while Carol, who ignores Alice, gets
        // nothing.
        assertFalse(event.isCancelled());
        assertTrue(recipients.isEmpty());
        assertEquals(List.of("Alice » <b>you</b> ***"), bob.chat());
        assertTrue(carol.chat().isEmpty());
    }
}

/*
 * Runs chat games on a one-second interval with a fixed word and fixed math numbers, so each
 * question and answer is known. Tests check that the start waits for enough players and that wrong
 * and case-mismatched answers pass through as normal chat. They also check that the first right
 * answer wins, and that the diamond reward and a stored win go to the winner only. Others cover
 * expiry after the timeout, a player who toggled games off seeing nothing, and a math question
 * whose answer can be computed from its text.
 */
package me.v0id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Chat games started by the interval: answers, the win and its reward, expiry, hidden games.
 */
class ChatGamesTest extends PluginTest {

    /**
     * Shared config with the game types appended per test. Interval 1 and timeout 2 are seconds
     * (20 and 40 ticks). Min and max of 7 with only "*" fix the first factor of every math
     * question.
     */
    private static final String GAMES = """
            interval: 1
            timeout: 2
            case-sensitive: true
            min-players: 2
            rewards: {items: ["DIAMOND:2"]}
            words: [Apple]
            math: {min-number: 7, max-number: 7, operations: ["*"]}
            messages:
              type-it: {start: ["Type %word%!"], winner: ["%player% typed %answer%"], expired: ["Nobody typed %answer%"]}
              math: {start: ["Solve %question%"], winner: ["%player% solved it"]}
            """;

    @Override
    protected void beforeStart() throws Exception {
        // Only type-it is enabled here; the math test rewrites the file with math instead.
        Files.writeString(dataFolder.toPath().resolve("chatgames.yml"), GAMES + "types: {type-it: true}\n");
    }

    @BeforeEach
    void noMotd() {
        // The MOTD is off so it does not add lines to the chat lists compared below.
        plugin.getConfig().set("MOTD.enabled", false);
    }

    @Test
    void intervalStartsGameAndFirstRightAnswerWins() {
        StandInPlayer alice = server.join("Alice");
        ready(alice);
        // After one interval with a single player no game starts, because min-players is 2.
        server.tick(20);
        assertFalse(plugin.getChatGamesManager().isGameActive(), "one player is below min-players");

        StandInPlayer bob = server.join("Bob");
        ready(alice, bob);
        server.tick(20);
        assertEquals(List.of("Type Apple!"), bob.chat());

        // With case-sensitive on, "apple" is wrong; wrong answers go out as ordinary chat and the
        // game stays active.
        bob.chat("apple");
        bob.chat("pear");
        assertTrue(plugin.getChatGamesManager().isGameActive());
        alice.chat("Apple");
        bob.chat("Apple");
        server.settle();

        // Alice's winning answer is not shown as a chat line. Bob's later "Apple" is ordinary chat
        // because the game had already ended.
        assertEquals(List.of("Type Apple!", "Bob » apple", "Bob » pear", "Alice typed Apple", "Bob » Apple"), bob.chat());
        // The reward DIAMOND:2 lands in Alice's first slot, and only she gets a stored win.
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(0).getType());
        assertEquals(2, alice.getInventory().getItem(0).getAmount());
        assertEquals(1, plugin.getDatabaseManager().getChatGameTotalWins(alice.getUniqueId()));
        assertEquals(0, plugin.getDatabaseManager().getChatGameTotalWins(bob.getUniqueId()));
    }

    @Test
    void unansweredGameExpiresAndToggledPlayerSeesNothing() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        // Bob opts out before any game starts.
        bob.command("/chatgames toggle");
        ready(alice, bob);

        server.tick(20);
        assertTrue(plugin.getChatGamesManager().isGameActive());
        // Forty more ticks is the two-second timeout, so the game ends with its expired message.
        server.tick(40);

        assertFalse(plugin.getChatGamesManager().isGameActive());
        assertEquals(List.of("Type Apple!", "Nobody typed Apple"), alice.chat());
        // The toggled player receives neither the start nor the expiry line.
        assertTrue(bob.chat().isEmpty());
    }

    @Test
    void mathQuestionShowsTheFactorOfItsAnswer() throws Exception {
        // Rewriting the file and calling reload switches the enabled type to math without a
        // restart.
        Files.writeString(dataFolder.toPath().resolve("chatgames.yml"), GAMES + "types: {math: true}\n");
        plugin.getChatGamesManager().reload();
        StandInPlayer alice = server.join("Alice");
        ready(alice, server.join("Bob"));

        plugin.getChatGamesManager().startRandomGame();
        String question = alice.chat().get(0);
        // The question reads "Solve 7 * n = ?", so split on spaces puts n at index 3. For "Solve 7
        // * 6 = ?" the answer sent is 42.
        assertTrue(question.matches("Solve 7 \\* \\d+ = \\?"), question);
        alice.chat(String.valueOf(7 * Integer.parseInt(question.split(" ")[3])));

        assertEquals("Alice solved it", alice.chat().get(1));
    }
}

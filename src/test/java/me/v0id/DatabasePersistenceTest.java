/*
 * Writes state through commands and direct database calls, then restarts the plugin and checks
 * that the state returns. The checks cover ignores, the private-message toggle, the first-join
 * flag and chat game wins and best times. Results are read through chat lines and placeholders.
 * The last test closes the database first and checks that reads fall back to defaults and that a
 * failed save is logged.
 */
package me.v0id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * What the plugin stores in its database is still there after the plugin is disabled and enabled again.
 */
class DatabasePersistenceTest extends PluginTest {

    @Override
    protected void beforeStart() throws Exception {
        // One game type and one word, so a started game's answer is known; no game starts by itself.
        Files.writeString(dataFolder.toPath().resolve("chatgames.yml"),
                "enabled: true\ninterval: 3600\nmin-players: 1\ntypes:\n  type-it: true\nwords: [apple]\n");
    }

    @Test
    void ignoreSurvivesRestart() {
        // Bob joins first, so the /ignore target is online.
        server.join("Bob");
        server.join("Alice").command("/ignore Bob");
        server.settle();
        restart();

        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        server.settle();
        // After the restart Bob's own line still reaches him but not Alice, so the ignore was
        // loaded back.
        bob.chat("hello from bob");

        assertTrue(bob.chat().stream().anyMatch(l -> l.contains("hello from bob")));
        assertFalse(alice.chat().stream().anyMatch(l -> l.contains("hello from bob")));
    }

    @Test
    void pmToggleSurvivesRestart() {
        server.join("Alice").command("/togglepm");
        server.settle();
        restart();

        StandInPlayer alice = server.join("Alice");
        server.settle();

        // The toggle placeholder reads the stored value after restart.
        assertEquals("<red>Disabled", server.setPlaceholders(alice, "%v0idchat_togglepm%"));
    }

    @Test
    void firstJoinIsAnnouncedOnlyOnce() {
        StandInPlayer alice = server.join("Alice");
        server.settle();
        // The first join is announced to the joiner herself; after restart the same player gets
        // only the regular join line.
        assertTrue(alice.chat().stream().anyMatch(l -> l.contains("Alice joined the server for the first time!")));
        restart();

        alice = server.join("Alice");
        server.settle();

        assertTrue(alice.chat().contains("[+] Alice"));
        assertFalse(alice.chat().stream().anyMatch(l -> l.contains("for the first time")));
    }

    @Test
    void chatGameWinsSurviveRestart() {
        StandInPlayer alice = server.joinOp("Alice");
        // With one word, "apple" wins the started game for Alice at once.
        alice.command("/chatgames start");
        alice.chat("apple");
        UUID bob = server.join("Bob").getUniqueId();
        for (int i = 0; i < 2; i++) {
            // Two math wins of 9.0 s are stored for Bob directly, without playing.
            plugin.getDatabaseManager().recordChatGameWin(bob, "Bob", "math", 9.0);
        }
        server.settle();
        restart();

        alice = server.join("Alice");
        server.settle();

        // Alice has one win and a best time in seconds with one decimal. She has no math time,
        // which shows as "-".
        assertEquals("1", server.setPlaceholders(alice, "%v0idchat_chatgames_wins%"));
        assertTrue(server.setPlaceholders(alice, "%v0idchat_chatgames_record%").matches("\\d+\\.\\ds"));
        assertEquals("-", server.setPlaceholders(alice, "%v0idchat_chatgames_record_math%"));
        // Bob's two wins put him first in the wins ranking.
        assertEquals("Bob 2", server.setPlaceholders(alice,
                "%v0idchat_chatgames_top_wins_1_name% %v0idchat_chatgames_top_wins_1_value%"));
        // Alice's time ranks above Bob's 9.0 s in the records ranking.
        assertEquals("Alice Bob 9.0s", server.setPlaceholders(alice, "%v0idchat_chatgames_top_records_1_name% "
                + "%v0idchat_chatgames_top_records_2_name% %v0idchat_chatgames_top_records_2_value%"));
    }

    @Test
    void closedDatabaseAnswersNothingStored() {
        // With the database closed, lookups fall back to defaults: no first join, zero wins, "-"
        // record, and the pm toggle save is logged as an error.
        plugin.getDatabaseManager().close();

        StandInPlayer alice = server.join("Alice");
        alice.command("/togglepm");
        server.settle();

        assertTrue(alice.chat().contains("[+] Alice"), "a failed first-join check is no first join");
        assertEquals("0", server.setPlaceholders(alice, "%v0idchat_chatgames_wins%"));
        assertEquals("-", server.setPlaceholders(alice, "%v0idchat_chatgames_record%"));
        assertTrue(server.consoleOutput().stream().anyMatch(l -> l.contains("Database error while saving pms_enabled")));
    }
}

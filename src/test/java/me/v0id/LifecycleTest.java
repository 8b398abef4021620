/*
 * Runs the plugin through enable, restart, disable and reload on a server that the PluginTest base
 * starts fresh for each test. Enable copies the six default YAML files and prints a banner. A
 * restart keeps a messages.yml that was edited in between. Disable closes the database, an update
 * check that cannot reach its sites only warns, and /v0idchatreload rereads an edited chat format.
 * Each test edits files in dataFolder between steps, then checks console or chat lines with the
 * two helpers, a substring search and the newest line.
 */
package me.v0id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Enabling and disabling the plugin, the update check at enable and /v0idchatreload.
 */
class LifecycleTest extends PluginTest {

    /**
     * Substring match, so a banner or warning counts even when the line holds a prefix or other
     * text around it.
     */
    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so it is only used where a line must
     * already have arrived.
     */
    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    @Test
    void enableCopiesFilesOnceRegistersAndPrintsBanner() throws Exception {
        for (String name : List.of("config.yml", "messages.yml", "chatformats.yml", "announcer.yml", "chatgames.yml", "menus.yml")) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        assertTrue(has(server.consoleOutput(), "v0idChat v1.0.0"));
        assertTrue(has(server.consoleOutput(), "Running on StandIn"));
        // The file is changed before the restart, so the second enable has to keep the edited copy
        // rather than write the default over it.
        Path messages = dataFolder.toPath().resolve("messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("Private messages turned off.", "No more whispers."));

        restart();
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        // Lets the join work finish before /togglepm; PrivateMessageCommandsTest notes that the
        // async PM preload would otherwise overwrite the toggle.
        server.settle();
        alice.command("/togglepm");
        alice.chat("hello");

        assertTrue(Files.readString(messages).contains("No more whispers."));
        // The prefixed edited text shows that the restarted plugin read the changed messages.yml.
        assertTrue(alice.chat().contains("[v0idChat] No more whispers."), alice.chat().toString());
        assertEquals("Alice » hello", last(bob.chat()));
    }

    @Test
    void disableClosesTheDatabase() {
        UUID id = UUID.randomUUID();
        plugin.getDatabaseManager().recordChatGameWin(id, "Alice", "math", 4.2);
        assertEquals(1, plugin.getDatabaseManager().getChatGameTotalWins(id));

        // The same id was read as 1 win just above, so a 0 after the stop is what the test takes
        // as the closed database.
        server.stop();

        assertEquals(0, plugin.getDatabaseManager().getChatGameTotalWins(id));
        assertTrue(has(server.consoleOutput(), "v0idChat disabled."));
    }

    @Test
    void unreachableUpdateSitesOnlyWarnTheConsole() {
        // The update check runs off the main thread at enable, so the warning is only looked for
        // after awaitAsync.
        server.awaitAsync();
        assertTrue(has(server.consoleOutput(), "Spigot update check failed"), server.consoleOutput().toString());

        StandInPlayer admin = server.joinOp("Admin");
        server.settle();
        // Sixty ticks give any delayed join notice for an op time to arrive before checking that
        // none mentions an update.
        server.tick(60);

        assertFalse(has(admin.chat(), "new update"));
    }

    @Test
    void fullReloadAppliesAnEditedChatFormat() throws Exception {
        StandInPlayer admin = server.joinOp("Admin");
        StandInPlayer bob = server.join("Bob");
        server.settle();
        Path formats = dataFolder.toPath().resolve("chatformats.yml");
        // Swaps the default arrow and colour tags for plain text, so the rendered line differs in
        // a way a plain-string comparison can see.
        Files.writeString(formats, Files.readString(formats)
                .replace("%player% <dark_gray>»</dark_gray> <white>{chat_color}", "%player% says: {chat_color}"));

        admin.command("/v0idchatreload");
        bob.chat("hi");

        // Matching "Bob says: hi" shows the reload applied the edit without a restart.
        assertEquals("Bob says: hi", last(admin.chat()));
    }
}

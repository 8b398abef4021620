/*
 * Runs the remaining command executors on a server, with players joined as ops, with one named
 * permission, or with defaults. Each test then checks both the lines received and the manager
 * state behind the command. received, imported from PrivateMessageCommandsTest, matches
 * substrings. ready settles join work and clears received lines, so assertions only see what the
 * commands produced. Some tests change a config value in memory and call that manager's reload to
 * reach a disabled branch without editing files.
 */
package me.v0id.commands;

import static me.v0id.commands.PrivateMessageCommandsTest.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.v0id.PluginTest;
import me.v0id.gui.ChatColorMenu;
import me.v0id.gui.NickColorMenu;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The other commands of me.v0id.commands on the stand-in server.
 */
class CommandsTest extends PluginTest {

    /**
     * Compared with equals in the permission test, so each refusal has to arrive as exactly this
     * text with no prefix.
     */
    private static final String NO_PERMISSION = "You don't have permission to do that.";

    @Test
    void afkTogglesAndTellsWhenDisabled() {
        StandInPlayer alice = server.join("Alice");
        ready(alice);
        alice.command("/afk");
        assertTrue(plugin.getAfkManager().isAfk(alice.getUniqueId()));
        assertTrue(received(alice, "Alice is now AFK."), alice.chat().toString());

        // Changed only in memory; the reload makes the AFK manager read the new value before the
        // second /afk.
        plugin.getConfig().set("afk.enabled", false);
        plugin.getAfkManager().reload();
        alice.command("/afk");
        assertTrue(received(alice, "AFK is disabled on this server."));
    }

    @Test
    void colourCommandsOpenTheirMenus() {
        StandInPlayer alice = server.join("Alice");
        ready(alice);
        alice.command("/chatcolor");
        // The inventory holder tells which menu class opened the view.
        assertInstanceOf(ChatColorMenu.class, alice.openInventory().getHolder());
        alice.command("/nickcolor");
        assertInstanceOf(NickColorMenu.class, alice.openInventory().getHolder());
    }

    @Test
    void chatGamesToggleAndStart() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer admin = server.joinOp("Admin");
        ready(alice, admin);
        alice.command("/chatgames toggle");
        assertTrue(plugin.getChatGamesManager().isToggledOff(alice.getUniqueId()));
        assertTrue(received(alice, "Chat games are now hidden from you."));

        alice.command("/chatgames start");
        // Alice is not an op, so she is refused and no game starts.
        assertTrue(received(alice, NO_PERMISSION));
        assertFalse(plugin.getChatGamesManager().isGameActive());

        admin.command("/chatgames start");
        assertTrue(plugin.getChatGamesManager().isGameActive());
        assertTrue(received(admin, "A chat game has been started."));
        // A second start while a game is active is refused with its own message.
        admin.command("/chatgames start");
        assertTrue(received(admin, "A chat game is already running."));
    }

    @Test
    void chatInvViewOpensSnapshotAndRefusesMalformedId() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        ready(alice, bob);
        alice.command("/chatinvview not-an-id INVENTORY");
        // The malformed id yields exactly one line, the expired-snapshot message, rather than an
        // error.
        assertEquals(List.of("[v0idChat] This snapshot has expired."), alice.chat());

        // The snapshot is made straight through the manager, skipping the chat trigger, so its id
        // is known.
        UUID id = plugin.getChatInventoryManager().createInventorySnapshot(bob);
        alice.command("/chatinvview " + id + " INVENTORY");
        assertNotNull(alice.openInventory());
    }

    @Test
    void clearChatPushesHistoryAway() {
        StandInPlayer admin = server.joinOp("Admin");
        StandInPlayer bob = server.join("Bob");
        ready(admin, bob);
        admin.command("/clearchat");
        List<String> lines = bob.chat();
        // 100 blank lines push the history away and the notice follows them, making 101 in total.
        assertEquals(101, lines.size());
        assertTrue(lines.subList(0, 100).stream().allMatch(String::isEmpty));
        assertEquals("[v0idChat] The chat was cleared by Admin.", lines.get(100));
    }

    @Test
    void muteChatTogglesAndAnnounces() {
        StandInPlayer admin = server.joinOp("Admin");
        StandInPlayer bob = server.join("Bob");
        ready(admin, bob);
        admin.command("/mutechat");
        assertTrue(plugin.isChatMuted());
        assertTrue(received(bob, "The chat was muted by Admin."));
        admin.command("/mutechat");
        assertFalse(plugin.isChatMuted());
        assertTrue(received(bob, "The chat was unmuted by Admin."));
    }

    @Test
    void reloadReportsTime() {
        StandInPlayer admin = server.joinOp("Admin");
        ready(admin);
        admin.command("/v0idchatreload");
        // The time is any run of digits followed by "ms.", since its value varies from run to run.
        assertTrue(admin.chat().stream().anyMatch(line -> line.matches("Reloaded in \\d+ms\\.")), admin.chat().toString());
    }

    @Test
    void staffChatSendsTogglesAndIsRefusedWhenDisabled() {
        StandInPlayer admin = server.joinOp("Admin");
        StandInPlayer mod = server.join("Mod", "v0idchat.staffchat");
        StandInPlayer bob = server.join("Bob");
        ready(admin, mod, bob);
        admin.command("/staffchat hello staff");
        // Mod holds only the staff chat permission and still gets the line, while Bob gets
        // nothing.
        assertTrue(received(mod, "Admin: hello staff"), mod.chat().toString());
        assertFalse(received(bob, "hello staff"));

        mod.command("/staffchat");
        assertTrue(plugin.getStaffChatManager().isInStaffChat(mod));
        assertTrue(received(mod, "Staff chat mode enabled."));

        // Staff chat is turned off in memory; the reload makes the manager see it before the next
        // send.
        plugin.getConfig().set("staff-chat.enabled", false);
        plugin.getStaffChatManager().reload();
        admin.command("/staffchat secret");
        assertTrue(received(admin, "Staff chat is disabled."));
        assertFalse(received(mod, "secret"));
    }

    /** The executors check the permission themselves too, so they are called here past the server's check. */
    @Test
    void commandsRefusePlayersWithoutPermission() {
        StandInPlayer bob = server.join("Bob");
        ready(bob);
        // Through the server, the command returns false for Bob, who lacks the permission.
        assertFalse(bob.command("/mutechat"));
        bob.clearReceived();
        // Permissions that every player has by default are set to false for Bob.
        List<String> everyone = List.of("msg", "ignore", "togglepm", "afk", "chatcolor", "nickcolor", "chatinvview", "chatgames");
        // Default permissions are denied by name, each prefixed with "v0idchat.".
        everyone.forEach(name -> bob.denyPermission("v0idchat." + name));
        // Once its permission is denied, /msg also fails through the server.
        assertFalse(bob.command("/msg Bob hi"));
        bob.clearReceived();
        // Six staff commands plus the eight default ones make 14 executors to call.
        List<String> names = new ArrayList<>(List.of("clearchat", "mutechat", "socialspy", "staffchat", "v0idchatreload", "reply"));
        names.addAll(everyone);
        for (String name : names) {
            // execute on the plugin command bypasses the server's permission check, so each
            // executor's own check answers; "Bob" and "x" would be valid arguments for commands
            // taking a player and text.
            plugin.getCommand(name).execute(bob, name, new String[] {"Bob", "x"});
        }
        // Both counts are 14, so each call sent exactly one line and that line was the refusal.
        assertEquals(names.size(), bob.chat().stream().filter(NO_PERMISSION::equals).count(), bob.chat().toString());
        assertEquals(names.size(), bob.chat().size());
        // The refused /mutechat and /socialspy left their state unchanged.
        assertFalse(plugin.isChatMuted());
        assertFalse(plugin.getSocialSpyManager().isSpying(bob));
    }

    @Test
    void consoleIsRefusedWhereAPlayerIsNeeded() {
        server.consoleCommand("msg Bob hi");
        server.consoleCommand("afk");
        server.consoleCommand("staffchat");
        // The three commands each need a player, and the console gets one refusal line for each.
        assertEquals(3, server.consoleOutput().stream().filter(line -> line.contains("Only players can use this command.")).count());
    }
}

/*
 * Joins and quits players and checks the broadcasts, the MOTD and the plugin-list hider from the
 * other side. Config is set at run time to turn on action bars and titles for join and quit. The
 * first test follows one player through first join, quit and a second join, comparing chat, action
 * bar, the latest title and sounds. Other tests pin the MOTD's tick delay and head rows, and which
 * players may see /plugins.
 */
package me.v0id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Join, first-join and quit broadcasts, the MOTD, and the plugin hider's bypass.
 */
class JoinQuitTest extends PluginTest {

    /**
     * Gives the latest title as "title / subtitle" in plain text.
     */
    private static String title(StandInPlayer player) {
        Title title = player.titles().get(player.titles().size() - 1);
        return PlainTextComponentSerializer.plainText().serialize(title.title()) + " / "
                + PlainTextComponentSerializer.plainText().serialize(title.subtitle());
    }

    @Test
    void firstJoinJoinAndQuitReachOthersWithActionBarAndTitle() {
        FileConfiguration config = plugin.getConfig();
        // The MOTD is off here, and the join and quit titles are set to the event name plus the
        // player.
        config.set("MOTD.enabled", false);
        for (String event : List.of("join", "quit")) {
            config.set("events." + event + "-messages.actionbar.enabled", true);
            config.set("events." + event + "-messages.title.enabled", true);
            config.set("events." + event + "-messages.title.title", event + " {player}");
        }
        StandInPlayer alice = server.join("Alice");
        server.settle();
        // Alice's own join output is cleared so only Bob's broadcasts are counted.
        alice.clearReceived();

        StandInPlayer bob = server.join("Bob");
        server.settle();
        // A first join uses its own message, action bar, title and level-up sound, not the join
        // title set above; strip drops the padding around the line.
        assertEquals("⭐ Bob joined the server for the first time!", alice.chat().get(0).strip());
        assertEquals(List.of("Welcome Bob!"), alice.actionBars());
        assertEquals("Welcome! / Say hi to Bob", title(alice));
        assertEquals(List.of(Sound.ENTITY_PLAYER_LEVELUP), alice.sounds());

        // A quit shows "[-] Bob", its action bar and the configured title with an empty subtitle.
        server.quit(bob);
        assertEquals("[-] Bob", alice.chat().get(1));
        assertEquals("Bob left the server", alice.actionBars().get(1));
        assertEquals("quit Bob / ", title(alice));

        // The second join is no longer a first join, so the regular join line and title are used.
        server.join("Bob");
        server.settle();
        assertEquals(List.of("⭐ Bob joined the server for the first time!", "[-] Bob", "[+] Bob"),
                alice.chat().stream().map(String::strip).toList());
        assertEquals("Bob joined the server", alice.actionBars().get(2));
        assertEquals("join Bob / ", title(alice));
    }

    @Test
    void motdWithTheDefaultHeadFollowsItsDelay() {
        StandInPlayer alice = server.join("Alice");
        server.settle();
        alice.clearReceived();

        // Nothing after 18 ticks; the MOTD arrives on the 19th.
        server.tick(18);
        assertTrue(alice.chat().isEmpty());
        server.tick(1);

        List<String> lines = alice.chat();
        // Eight lines, each beginning with an eight-block row of the head and a space.
        assertEquals(8, lines.size());
        String head = "█".repeat(8) + " ";
        assertEquals(head + "Welcome, Alice!", lines.get(1));
        assertEquals(head + "Have fun!", lines.get(7));
        // The top row of the default head is its hair colour.
        assertTrue(MiniMessage.miniMessage().serialize(alice.messages().get(0)).contains("#442920"));
    }

    @Test
    void pluginListIsHiddenUnlessBypassed() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer mod = server.join("Mod", "v0idchat.bypass.pluginhider");
        StandInPlayer admin = server.joinOp("Admin");
        server.settle();
        for (StandInPlayer player : List.of(alice, mod, admin)) player.clearReceived();

        // The uppercase /PLUGINS is hidden too, and a player without the bypass gets the
        // unknown-command text.
        alice.command("/PLUGINS");
        mod.command("/plugins");
        admin.command("/pl");

        assertEquals(List.of("Unknown command. Type \"/help\" for help."), alice.chat());
        // Both the bypass permission and op see the real plugin list.
        String list = "Server Plugins (3): LuckPerms, PlaceholderAPI, v0idChat";
        assertEquals(List.of(list), mod.chat());
        assertEquals(List.of(list), admin.chat());
    }
}

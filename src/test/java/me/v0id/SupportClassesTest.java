/*
 * Checks support features from a player's side: the /v0idchat send broadcast, the chat and nick
 * colour menus, and whether a choice survives a restart. It also covers drags being refused, a
 * permission-hidden preset, chat formats chosen by LuckPerms group, prefix and name replacement in
 * messages, and the hidden plugin list. Colour checks walk the Adventure component tree of the
 * newest message, carrying each parent's colour down to children that set none.
 */
package me.v0id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * /v0idchat, the colour menus, the LuckPerms group and the messages, on the stand-in server.
 */
class SupportClassesTest extends PluginTest {

    /** The colour the text carrying this string is shown in, inherited from its parents. */
    private static TextColor colorOf(Component component, String text, TextColor inherited) {
        // A component's own colour wins over the inherited one. For example, a parent set to AQUA
        // with a child text of null colour yields AQUA for that child.
        TextColor color = component.color() != null ? component.color() : inherited;
        // The search is depth-first and returns at the first text component containing the string,
        // so the earliest match in the tree decides the colour.
        if (component instanceof TextComponent t && t.content().contains(text)) return color;
        for (Component child : component.children()) {
            TextColor found = colorOf(child, text, color);
            if (found != null) return found;
        }
        // Null when no component holds the text, so the equality assertion fails instead of
        // throwing.
        return null;
    }

    private static TextColor lastLineColor(StandInPlayer player, String text) {
        List<Component> messages = player.messages();
        // Starts with no inherited colour, so text with no colour set anywhere above it gives
        // null.
        return colorOf(messages.get(messages.size() - 1), text, null);
    }

    @Test
    void sendChatReachesPlayersAndAnswersWithMessagesText() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer admin = server.joinOp("Admin");

        // Sent by an op; the <green> tag is markup in the broadcast, and the admin gets the
        // prefixed confirmation as his newest line.
        admin.command("/v0idchat send chat <green>Restart in five minutes");

        assertTrue(alice.chat().contains("Restart in five minutes"));
        assertEquals("[v0idChat] Chat message broadcast.", admin.chat().get(admin.chat().size() - 1));
    }

    @Test
    void chatColorMenuClickColoursChatAndSurvivesRestart() {
        StandInPlayer alice = server.join("Alice");
        alice.command("/chatcolor");
        Inventory menu = alice.openInventory();
        // Light blue wool in slot 12 is the preset clicked below, which gives aqua chat.
        assertEquals(Material.LIGHT_BLUE_WOOL, menu.getItem(12).getType());
        // The gradient presets need a permission Alice lacks: their slots keep the filler.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(15).getType());

        alice.click(12, false);
        // Choosing a colour closes the menu, so no inventory is open afterwards.
        assertNull(alice.openInventory());
        alice.chat("hello there");
        assertEquals(NamedTextColor.AQUA, lastLineColor(alice, "hello there"));

        // Lets queued work finish before the stop; the assertion after the restart then shows the
        // choice was kept.
        server.settle();
        restart();
        alice = server.join("Alice");
        server.settle();
        alice.chat("still aqua");
        assertEquals(NamedTextColor.AQUA, lastLineColor(alice, "still aqua"));
    }

    @Test
    void nothingCanBeDraggedIntoAColourMenu() {
        StandInPlayer alice = server.join("Alice");
        alice.give(Material.DIAMOND, 1);
        alice.command("/nickcolor");

        alice.drag(0);

        // Slot 0 still holds the filler and the diamond is still in Alice's hand, so the drag was
        // cancelled.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, alice.openInventory().getItem(0).getType());
        assertEquals(Material.DIAMOND, alice.getInventory().getItemInMainHand().getType());
    }

    @Test
    void nickColorMenuClickColoursNameAndSurvivesRestart() {
        StandInPlayer bob = server.join("Bob");
        bob.command("/nickcolor");
        assertEquals(Material.YELLOW_DYE, bob.openInventory().getItem(12).getType());

        bob.click(12, false);
        bob.chat("hi");
        // The colour is looked up on the text holding the name "Bob", not on the message text.
        assertEquals(NamedTextColor.GOLD, lastLineColor(bob, "Bob"));

        server.settle();
        restart();
        bob = server.join("Bob");
        server.settle();
        bob.chat("hi again");
        assertEquals(NamedTextColor.GOLD, lastLineColor(bob, "Bob"));
    }

    @Test
    void hiddenPresetIsRefusedWithoutItsPermission() {
        StandInPlayer alice = server.join("Alice");
        alice.command("/chatcolor");
        // Counting lines before the click lets the check accept any refusal wording, as long as
        // some new line arrived.
        int before = alice.chat().size();

        alice.click(15, false);

        // No preset was stored for Alice.
        assertNull(plugin.getChatColorManager().getPlayerPreset(alice.getUniqueId()));
        assertTrue(alice.chat().size() > before);
    }

    @Test
    void luckPermsGroupPicksItsChatFormat() {
        // Ann is placed in the LuckPerms group "admin", so her lines use that group's format while
        // Dan gets the default one.
        StandInPlayer ann = server.join("Ann", false, Set.of(), List.of("admin"));
        StandInPlayer dan = server.join("Dan");

        ann.chat("from admin");
        dan.chat("from default");

        // Prefix and suffix checks ignore whatever text the format places between the name and the
        // message.
        assertTrue(dan.chat().stream().anyMatch(l -> l.startsWith("[Admin] Ann") && l.endsWith("from admin")));
        assertTrue(dan.chat().stream().anyMatch(l -> l.startsWith("Dan") && l.endsWith("from default")));
    }

    @Test
    void messageGetsPrefixAndPairsReplaced() {
        StandInPlayer alice = server.join("Alice");

        alice.command("/ignore Zed");

        // Zed never joined; the answer shows the prefix added and the name filled into the message
        // template.
        assertEquals("[v0idChat] Player Zed is not online.", alice.chat().get(alice.chat().size() - 1));
    }

    @Test
    void hiddenPluginListCommandAnswersWithMessageList() {
        StandInPlayer alice = server.join("Alice");
        // Clears join lines so that the plain server answer below is the only line left.
        alice.clearReceived();

        alice.command("/pl");

        // The plugin list is hidden behind the server's own unknown-command line, with nothing
        // else sent.
        assertEquals(List.of("Unknown command. Type \"/help\" for help."), alice.chat());
    }
}

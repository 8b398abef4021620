/*
 * Sends chat between joined players and inspects the component trees the receivers get. Recursive
 * helpers walk each tree depth first to find hover text, click events and coloured parts. Tests
 * cover which group format applies and that player text is shown literally rather than parsed as
 * tags. They also cover when a name counts as a mention, how each mention is highlighted once, and
 * that @everyone needs a permission before it gets colour, an action bar and a sound.
 */
package me.v0id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Sound;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The rules chat lines rest on: the format's hover and click parts, escaping, the format's weight, mentions.
 */
class FormattingRulesTest extends PluginTest {

    /** The first non-null answer of the getter over the component and its children, depth first. */
    private static <T> T find(Component component, Function<Component, T> getter) {
        T found = getter.apply(component);
        // The loop stops at the first child subtree that yields a non-null answer.
        for (int i = 0; found == null && i < component.children().size(); i++) {
            found = find(component.children().get(i), getter);
        }
        return found;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String hoverText(Component c) {
        HoverEvent<?> hover = c.hoverEvent();
        // Only hovers whose value is a component give text; others give null so find keeps
        // looking.
        return hover != null && hover.value() instanceof Component text ? plain(text) : null;
    }

    /** Adds the plain text of each part shown in the colour, depth first. */
    private static void collectColored(Component component, TextColor color, List<String> texts) {
        // A matching part is added whole and its children are not visited, so nested text is never
        // counted twice.
        if (color.equals(component.color())) texts.add(plain(component));
        else component.children().forEach(child -> collectColored(child, color, texts));
    }

    @Test
    void heavierGroupFormatWinsWithItsHoverAndClickParts() {
        // "default" comes first in chatformats.yml, but "admin" weighs more.
        StandInPlayer ann = server.join("Ann", false, Set.of(), List.of("default", "admin"));
        StandInPlayer bob = server.join("Bob");
        ready(ann, bob);

        // The message holds quotes, backslashes and MiniMessage tags, to check that player text is
        // not parsed as tags.
        ann.chat("it's \"C:\\dir\\<red>x</red>\"");

        Component line = bob.messages().get(0);
        // The admin prefix shows and the tags come out literally.
        assertEquals("[Admin] Ann » it's \"C:\\dir\\<red>x</red>\"", plain(line));
        // The hover still names the group as default while the admin format is used.
        assertEquals("Ann\nGroup: default\nClick to send a private message", find(line, FormattingRulesTest::hoverText));
        assertEquals(ClickEvent.suggestCommand("/msg Ann "), find(line, Component::clickEvent));
        // The copy click carries the raw message text unchanged.
        assertEquals(ClickEvent.copyToClipboard("it's \"C:\\dir\\<red>x</red>\""),
                find(line, c -> c.clickEvent() != null && c.clickEvent().action() == ClickEvent.Action.COPY_TO_CLIPBOARD
                        ? c.clickEvent() : null));
    }

    @Test
    void nameMentionNeedsAWordBoundary() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        ready(alice, bob);

        // "Bobby" holds Bob but not as a whole word, so no mention and no action bar.
        alice.chat("hi Bobby");
        assertTrue(bob.actionBars().isEmpty());
        // Both "Bob," and "@bob" mention Bob and are shown as "@Bob" in the name's own case.
        alice.chat("Bob, look");
        alice.chat("@bob again");

        assertEquals(List.of("Alice » hi Bobby", "Alice » @Bob, look", "Alice » @Bob again"), bob.chat());
        assertEquals(List.of("Alice mentioned you!", "Alice mentioned you!"), bob.actionBars());
    }

    @Test
    void eachMentionIsFormattedOnceAsAWholeWord() {
        StandInPlayer bob = server.join("Bob");
        StandInPlayer al = server.join("Al");
        StandInPlayer alice = server.join("Alice");
        ready(bob, al, alice);

        // "al" matches Al regardless of case, while "Alice" and "Alfred" are not read as Al
        // followed by more letters.
        bob.chat("Alice, al and Alfred");

        Component line = al.messages().get(0);
        assertEquals("Bob » @Alice, @Al and Alfred", plain(line));
        List<String> highlighted = new ArrayList<>();
        // Mentions are coloured #39FF14, and each shows up once as its own part.
        collectColored(line, TextColor.fromHexString("#39FF14"), highlighted);
        assertEquals(List.of("@Alice", "@Al"), highlighted);
    }

    @Test
    void lettersThatLowercaseLongerKeepMentionsWhole() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer admin = server.join("Admin", "v0idchat.mention.everyone");
        StandInPlayer bob = server.join("Bob");
        ready(alice, admin, bob);

        // In Java, İ lowercases to two characters, so offsets in a lowercased copy run one past
        // the original's. The mentions after it must still come out whole.
        alice.chat("İzmir Bob");
        admin.chat("İzmir @everyone");

        assertEquals(List.of("Alice » İzmir @Bob", "Admin » İzmir @everyone"), bob.chat());
    }

    @Test
    void everyoneNeedsItsPermission() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer admin = server.join("Admin", "v0idchat.mention.everyone");
        StandInPlayer bob = server.join("Bob");
        ready(alice, admin, bob);

        // Without the permission, @everyone stays plain text with no colour, no action bar and no
        // sound.
        alice.chat("hey @everyone");
        assertEquals(List.of("Alice » hey @everyone"), bob.chat());
        assertNull(find(bob.messages().get(0), c -> plain(c).equals("@everyone") ? c.color() : null));
        assertTrue(bob.actionBars().isEmpty() && bob.sounds().isEmpty());

        // With the permission, it is coloured and others get the action bar and the dragon growl,
        // while the sender gets no action bar.
        admin.chat("listen @everyone");
        assertNotNull(find(bob.messages().get(1), c -> plain(c).equals("@everyone") ? c.color() : null));
        assertEquals(List.of("Admin mentioned everyone!"), bob.actionBars());
        assertEquals(List.of(Sound.ENTITY_ENDER_DRAGON_GROWL), alice.sounds());
        assertTrue(admin.actionBars().isEmpty());
    }
}

/*
 * Checks private messaging between Alice and Bob, who join before every test with their received
 * lines cleared. Tests cover delivery both ways and the reply target both sides get. They also
 * cover markup kept as text and the refusals for an offline target, oneself, PMs turned off or an
 * ignoring target. The not-ignorable and social spy exempt permissions and tab completion of names
 * are tested too. received is shared with CommandsTest.
 */
package me.v0id.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.v0id.PluginTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * /msg, /reply, /togglepm, /ignore and /socialspy on the stand-in server.
 */
class PrivateMessageCommandsTest extends PluginTest {

    private StandInPlayer alice;
    private StandInPlayer bob;

    @BeforeEach
    void joinPlayers() {
        alice = server.join("Alice");
        bob = server.join("Bob");
        // The join preloads (PM status, ignores) run async and would overwrite a toggle made before them.
        server.settle();
        alice.clearReceived();
        bob.clearReceived();
    }

    /**
     * Package-private and static so CommandsTest can import it; a substring match ignores the
     * prefix and formatting around the text.
     */
    static boolean received(StandInPlayer player, String text) {
        return player.chat().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void msgReachesBothAndReplyGoesBack() {
        alice.command("/msg Bob hello there");
        // The sender's copy shows "me" where their own name would be, and the receiver's shows it
        // on the other side.
        assertTrue(received(alice, "[me -> Bob] hello there"), alice.chat().toString());
        assertTrue(received(bob, "[Alice -> me] hello there"), bob.chat().toString());

        // Bob's reply target is Alice because she messaged him last.
        bob.command("/reply hi Alice");
        assertTrue(received(alice, "[Bob -> me] hi Alice"), alice.chat().toString());
        // Alice's reply target is Bob as well.
        alice.command("/reply again");
        assertTrue(received(bob, "[Alice -> me] again"), bob.chat().toString());
    }

    @Test
    void markupInPrivateMessageStaysLiteral() {
        alice.command("/msg Bob <red>hi</red> <click:run_command:/op>x");
        // Tags and click syntax arrive exactly as typed, so the received text matches the raw
        // input.
        assertTrue(received(bob, "[Alice -> me] <red>hi</red> <click:run_command:/op>x"), bob.chat().toString());
    }

    @Test
    void msgRefusesOfflineTargetAndSelf() {
        alice.command("/msg Nobody hi");
        alice.command("/msg Alice hi");
        // Exactly these two lines in this order: neither message was sent.
        assertEquals(List.of("[v0idChat] Player Nobody is not online.", "[v0idChat] You cannot message yourself."), alice.chat());
    }

    @Test
    void msgRefusesTargetWithPmsOffOrIgnoringSender() {
        bob.command("/togglepm");
        assertTrue(received(bob, "Private messages turned off."));
        alice.command("/msg Bob one");
        assertTrue(received(alice, "Bob has private messages turned off."));

        bob.command("/togglepm");
        assertTrue(received(bob, "Private messages turned on."));
        bob.command("/ignore Alice");
        assertTrue(received(bob, "You are now ignoring Alice."));
        // Checks the manager too, not only the confirmation text.
        assertTrue(plugin.getIgnoresManager().isIgnoring(bob.getUniqueId(), alice.getUniqueId()));
        alice.command("/msg Bob two");
        assertTrue(received(alice, "Bob is ignoring you."));
        // Neither refused message reached Bob.
        assertFalse(received(bob, "one") || received(bob, "two"), bob.chat().toString());

        // A second /ignore of the same player turns it off again.
        bob.command("/ignore Alice");
        assertTrue(received(bob, "You are no longer ignoring Alice."));
        alice.command("/msg Bob three");
        assertTrue(received(bob, "[Alice -> me] three"));
    }

    @Test
    void replyWithoutTargetIsRefused() {
        alice.command("/reply anyone?");
        assertEquals(List.of("[v0idChat] You have nobody to reply to."), alice.chat());
    }

    @Test
    void ignoreRefusesSelfAndNotIgnorableTarget() {
        // Staff joins after the settle in joinPlayers, so the join work is settled again before
        // the ignore attempts.
        StandInPlayer staff = server.join("Staff", "v0idchat.notignorable");
        server.settle();
        alice.command("/ignore Alice");
        alice.command("/ignore Staff");
        assertTrue(received(alice, "You cannot ignore Alice."));
        assertTrue(received(alice, "You cannot ignore Staff."));
        // The refused ignore stored nothing.
        assertFalse(plugin.getIgnoresManager().isIgnoring(alice.getUniqueId(), staff.getUniqueId()));
    }

    @Test
    void socialSpySeesOthersUnlessExempt() {
        StandInPlayer spy = server.joinOp("Spy");
        StandInPlayer hidden = server.join("Hidden", "v0idchat.socialspy.exempt");
        server.settle();
        // The op turns on social spy; the toggle is confirmed by message.
        spy.command("/socialspy");
        assertTrue(received(spy, "Social spy enabled."));

        alice.command("/msg Bob seen");
        hidden.command("/msg Bob unseen");
        spy.command("/msg Bob own");
        // The spy sees Alice's message in the spy format with both names.
        assertTrue(received(spy, "[Spy] Alice -> Bob: seen"), spy.chat().toString());
        // A message from a sender with the exempt permission is not shown to the spy.
        assertFalse(received(spy, "unseen"), spy.chat().toString());
        // The spy's own message is not echoed back to him as a spy line.
        assertFalse(received(spy, "[Spy] Spy -> Bob"), spy.chat().toString());

        spy.command("/socialspy");
        assertTrue(received(spy, "Social spy disabled."));
    }

    @Test
    void playerNamesAreTabCompleted() {
        // "b" matches "Bob", so names are filtered by prefix regardless of case, and only online
        // players are offered.
        assertEquals(List.of("Bob"), alice.tabComplete("/msg b"));
        // Sorted because completion order is not fixed; the sender herself is also offered for
        // /ignore.
        assertEquals(List.of("Alice", "Bob"), alice.tabComplete("/ignore ").stream().sorted().toList());
        // The message-text argument gets no suggestions.
        assertEquals(List.of(), alice.tabComplete("/msg Bob h"));
    }
}

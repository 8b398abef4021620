/*
 * Checks how activity and commands affect AFK: /afk toggles without counting as activity, moving
 * ends AFK, and after the configured timeout a tick-driven check marks idle players while chatting
 * clears the mark.
 */
package me.v0id.listeners;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.v0id.PluginTest;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AfkListenerTest extends PluginTest {

    @Test
    void movingEndsAfkWhileTheAfkCommandStillToggles() {
        StandInPlayer alice = server.join("Alice");
        server.settle();

        alice.command("/afk");
        assertTrue(plugin.getAfkManager().isAfk(alice.getUniqueId()));
        // /afk is no activity, so typing it again turns AFK off instead of on again.
        alice.command("/afk");
        assertFalse(plugin.getAfkManager().isAfk(alice.getUniqueId()));

        alice.command("/afk");
        // A move ends AFK that /afk turned on.
        alice.move();
        assertFalse(plugin.getAfkManager().isAfk(alice.getUniqueId()));
    }

    @Test
    void inactivityMarksAfkAndChattingEndsIt() throws InterruptedException {
        // With a timeout of 1 and the 1.1 s sleep below, both players are past it; Bob's move then
        // resets only him.
        plugin.getConfig().set("afk.timeout", 1);
        plugin.getAfkManager().reload();
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        server.settle();
        Thread.sleep(1100);
        bob.move();
        bob.clearReceived();

        // 400 ticks give the repeating inactivity check time to run.
        server.tick(400);

        assertTrue(plugin.getAfkManager().isAfk(alice.getUniqueId()));
        assertFalse(plugin.getAfkManager().isAfk(bob.getUniqueId()));
        // Bob gets the broadcast, which carries the "* " prefix.
        assertTrue(bob.chat().contains("* Alice is now AFK."), bob.chat().toString());
        alice.chat("back");
        assertFalse(plugin.getAfkManager().isAfk(alice.getUniqueId()));
    }
}

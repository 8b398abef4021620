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
        alice.move();
        assertFalse(plugin.getAfkManager().isAfk(alice.getUniqueId()));
    }
}

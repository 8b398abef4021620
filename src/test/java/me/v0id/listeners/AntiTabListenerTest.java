/*
 * Checks that the command list sent to a player leaves out blocked commands such as plugins, keeps
 * others such as help, and keeps blocked ones for a player with the bypass permission.
 */
package me.v0id.listeners;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.v0id.PluginTest;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AntiTabListenerTest extends PluginTest {

    @Test
    void blockedCommandsAreLeftOutUnlessBypassed() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer admin = server.join("Admin", "v0idchat.bypass.pluginhider");
        server.settle();

        assertFalse(alice.commandList().contains("plugins"));
        assertTrue(alice.commandList().contains("help"));
        assertTrue(admin.commandList().contains("plugins"));
    }
}

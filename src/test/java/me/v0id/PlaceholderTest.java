/*
 * Checks that the v0idchat placeholders resolved through the server follow each toggle command:
 * the same six-placeholder string is resolved for an op before and after the commands run.
 */
package me.v0id;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The %v0idchat_…% placeholders follow the state each command changes.
 */
class PlaceholderTest extends PluginTest {

    /**
     * The unknown placeholder is expected back unchanged in both results.
     */
    private static final String STATES = "%v0idchat_afk% %v0idchat_togglepm% %v0idchat_socialspy% "
            + "%v0idchat_staffchat% %v0idchat_nick% %v0idchat_unknown%";

    @Test
    void statePlaceholdersFlipWithTheirCommands() {
        StandInPlayer alice = server.joinOp("Alice");
        server.settle();
        assertEquals("<green>Online <green>Enabled <red>Disabled <red>Disabled <white>Alice</white> %v0idchat_unknown%",
                server.setPlaceholders(alice, STATES));

        alice.command("/togglepm");
        alice.command("/socialspy");
        alice.command("/staffchat");
        alice.command("/nickcolor");
        // Slot 12 of the /nickcolor menu sets gold, which shows up as the <gold> tags around the
        // name.
        alice.click(12, false);
        alice.command("/afk");

        assertEquals("<red>AFK <red>Disabled <green>Enabled <green>Enabled <gold>Alice</gold> %v0idchat_unknown%",
                server.setPlaceholders(alice, STATES));
    }
}

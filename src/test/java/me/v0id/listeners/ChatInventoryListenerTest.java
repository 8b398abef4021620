/*
 * Checks the [inv], [ender] and [item] chat triggers, which replace the typed token with a label
 * whose run-command click opens a snapshot view. Each test finds that command in Bob's received
 * component and runs it as Bob, then checks item slots in the view. Other checks cover clicks and
 * drags moving nothing, a changed start slot shifting the ender items, and the trigger cooldown
 * and snapshot expiry.
 */
package me.v0id.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import me.v0id.PluginTest;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * [inv] and [item] in a chat line, and the snapshot view that nothing can be taken from.
 */
class ChatInventoryListenerTest extends PluginTest {

    /** The command the line runs when clicked (the name's suggest click is passed over), or null. */
    private static String clickCommand(Component component) {
        ClickEvent click = component.clickEvent();
        // Only RUN_COMMAND counts, which passes over the suggest click on the name; the tree is
        // searched depth-first and the first match wins.
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) return click.value();
        for (Component child : component.children()) {
            String found = clickCommand(child);
            if (found != null) return found;
        }
        // Null when no part of the line runs a command.
        return null;
    }

    @Test
    void inventorySnapshotOpensAndNothingCanBeTaken() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        alice.give(Material.DIAMOND, 3);
        server.settle();
        bob.clearReceived();

        alice.chat("look [inv] here");

        // Bob gets a single line with [inv] replaced by the label.
        assertEquals(List.of("Alice » look [Inventory] here"), bob.chat());
        String command = clickCommand(bob.messages().get(0));
        assertNotNull(command);
        bob.command(command);
        Inventory view = bob.openInventory();
        assertNotNull(view);
        // hotbar-start is 27 in config.yml: the held diamonds sit in the first hotbar slot.
        assertEquals(Material.DIAMOND, view.getItem(27).getType());

        // A click on the shown diamonds.
        bob.click(27, false);

        // The view still holds all 3 and Bob's own inventory stays empty, so nothing was taken.
        assertEquals(3, view.getItem(27).getAmount());
        assertTrue(Arrays.stream(bob.getInventory().getContents()).allMatch(item -> item == null));
        bob.give(Material.EMERALD, 1);
        // Dragging Bob's emerald into the view is refused, so it stays in his main hand.
        bob.drag(0);
        assertEquals(Material.EMERALD, bob.getInventory().getItemInMainHand().getType());
    }

    @Test
    void enderViewStartingLaterKeepsToItsSlots() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        // With the ender layout starting at slot 9, ender chest slot 0 is shown at view slot 9.
        plugin.getConfig().set("chat-inventory.layouts.ender-chest.start-slot", 9);
        plugin.getChatInventoryManager().reload();
        alice.getEnderChest().setItem(0, new ItemStack(Material.EMERALD));
        alice.getEnderChest().setItem(26, new ItemStack(Material.DIAMOND));
        ready(alice, bob);

        alice.chat("[ender]");
        bob.command(clickCommand(bob.messages().get(0)));

        assertEquals(Material.EMERALD, bob.openInventory().getItem(9).getType());
    }

    @Test
    void itemTriggerShowsTheHeldItem() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        alice.give(Material.DIAMOND_SWORD, 1);
        server.settle();
        bob.clearReceived();

        alice.chat("my [item] rocks");

        assertEquals(List.of("Alice » my [Diamond Sword x1] rocks"), bob.chat());
    }

    @Test
    void cooldownAndExpiryHold() throws InterruptedException {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        server.settle();
        // An expiry of 0 seconds makes the snapshot expire almost at once; the 1.1 s sleep below
        // puts it clearly past that.
        plugin.getConfig().set("chat-inventory.expiration-seconds", 0);
        plugin.getChatInventoryManager().reload();
        bob.clearReceived();
        alice.chat("[ender]");
        String command = clickCommand(bob.messages().get(0));
        bob.clearReceived();
        alice.clearReceived();

        // A second trigger right after the first falls inside the cooldown: Bob gets nothing and
        // Alice is told to wait 10s.
        alice.chat("[inv] again");

        assertTrue(bob.chat().isEmpty(), bob.chat().toString());
        assertTrue(alice.chat().get(0).startsWith("[v0idChat] Please wait 10s"), alice.chat().toString());

        Thread.sleep(1100);
        bob.command(command);
        // The expired snapshot gives one line and opens no view.
        assertEquals(List.of("[v0idChat] This snapshot has expired."), bob.chat());
        assertEquals(null, bob.openInventory());
    }
}

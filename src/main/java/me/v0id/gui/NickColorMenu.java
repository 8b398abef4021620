/*
 * Shows the menu configured under "nick-color-menu", built the same way as the chat color menu:
 * config read once at construction, filler laid first, permitted items placed on top, then the
 * inventory opened. Because the menu is its own inventory holder, GuiListener can find it and read
 * its config on each click. A missing config yields a placeholder inventory and a
 * "gui-not-configured" message instead of opening.
 */
package me.v0id.gui;

import java.util.ArrayList;
import java.util.List;

import me.v0id.V0idChat;
import me.v0id.models.GuiMenuConfig;
import me.v0id.models.GuiMenuItem;
import me.v0id.utils.TextUtils;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class NickColorMenu implements InventoryHolder {

    private final V0idChat plugin;
    private final Inventory inventory;
    private final GuiMenuConfig menuConfig;

    private static final String MENU_ID = "nick-color-menu";

    public NickColorMenu(V0idChat plugin) {
        this.plugin = plugin;
        this.menuConfig = plugin.getGuiManager().getMenu(MENU_ID);
        if (menuConfig != null) {
            this.inventory = Bukkit.createInventory(this, menuConfig.getSize(),
                    TextUtils.parse(menuConfig.getTitle()));
        } else {
            // This 27-slot inventory only exists so the field is set, because open returns before
            // showing it.
            this.inventory = Bukkit.createInventory(this, 27, TextUtils.parse("<red>Menu not configured"));
        }
    }

    public void open(Player player) {
        if (menuConfig == null) {
            player.sendMessage(plugin.getMessagesManager().getMessage("gui-not-configured"));
            return;
        }

        // Fill empty slots if configured
        if (menuConfig.isFillEmpty()) {
            ItemStack filler = new ItemStack(menuConfig.getFillMaterial());
            ItemMeta meta = filler.getItemMeta();
            if (meta != null) {
                // Naming the filler with a space hides any visible name on hover.
                meta.displayName(TextUtils.parse(" "));
                filler.setItemMeta(meta);
            }
            // Every slot is filled, so a slot with no permitted item still shows the filler.
            for (int i = 0; i < inventory.getSize(); i++) {
                inventory.setItem(i, filler);
            }
        }

        // Add configured items
        for (GuiMenuItem menuItem : menuConfig.getItems().values()) {
            // Check permission
            if (menuItem.hasPermission() && !player.hasPermission(menuItem.getPermission())) {
                // An item is skipped when it names a permission the player lacks, and one that
                // names none is always shown.
                continue;
            }

            ItemStack item = createItem(menuItem);
            inventory.setItem(menuItem.getSlot(), item);
        }

        player.openInventory(inventory);
    }

    private ItemStack createItem(GuiMenuItem menuItem) {
        ItemStack item = new ItemStack(menuItem.getMaterial());
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(TextUtils.parse(menuItem.getName()));

            List<Component> loreComponents = new ArrayList<>();
            for (String loreLine : menuItem.getLore()) {
                loreComponents.add(TextUtils.parse(loreLine));
            }
            meta.lore(loreComponents);

            if (menuItem.isGlow()) {
                // The enchantment serves only to make the item glow, and its line is hidden from
                // the lore.
                meta.addEnchant(Enchantment.LURE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    public String getMenuId() {
        return MENU_ID;
    }

    public GuiMenuConfig getMenuConfig() {
        return menuConfig;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}

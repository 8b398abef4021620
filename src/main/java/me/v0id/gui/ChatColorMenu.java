/*
 * Builds and shows a chest-style menu whose size, title, filler and items come from the GUI
 * manager's "chat-color-menu" entry, which is read once in the constructor. The menu sets itself
 * as the inventory's holder, which is how GuiListener recognises clicks in it and gets the same
 * config back through getMenuConfig. open fills the slots, places each item the player is allowed
 * to see, then opens the inventory. When no config was found, open only sends the
 * "gui-not-configured" message.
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

public class ChatColorMenu implements InventoryHolder {

    private final V0idChat plugin;
    private final Inventory inventory;
    private final GuiMenuConfig menuConfig;

    private static final String MENU_ID = "chat-color-menu";

    public ChatColorMenu(V0idChat plugin) {
        this.plugin = plugin;
        this.menuConfig = plugin.getGuiManager().getMenu(MENU_ID);
        if (menuConfig != null) {
            this.inventory = Bukkit.createInventory(this, menuConfig.getSize(),
                    TextUtils.parse(menuConfig.getTitle()));
        } else {
            // Even without a config the inventory needs a size and a title, so a fixed 27-slot one
            // is made, though open never shows it.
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
                // A single-space name keeps the filler tooltips blank.
                meta.displayName(TextUtils.parse(" "));
                filler.setItemMeta(meta);
            }
            // Filler goes into every slot first, so the configured items placed afterwards
            // overwrite it only at their own slots.
            for (int i = 0; i < inventory.getSize(); i++) {
                inventory.setItem(i, filler);
            }
        }

        // Add configured items
        for (GuiMenuItem menuItem : menuConfig.getItems().values()) {
            // Check permission
            if (menuItem.hasPermission() && !player.hasPermission(menuItem.getPermission())) {
                // A hidden item leaves its slot as it was, which is the filler when filling is on.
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
                // The level-1 enchantment (true lifts the level limit) only adds the glint, and
                // HIDE_ENCHANTS keeps it out of the tooltip.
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

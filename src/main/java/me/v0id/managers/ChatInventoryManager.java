/*
 * Lets chat messages share a copy of a player's inventory or ender chest, or show an item, through
 * clickable or hoverable text components. A caller looks for the case-insensitive triggers and
 * checks and records a per-player cooldown. For a share, it creates a snapshot, which clones the
 * items into one of two maps under a random id, and builds a message whose click runs /chatinvview
 * with that id and the type name. openSnapshotGUI takes that id and type back, rejects missing or
 * expired snapshots, builds a chest GUI from the configured slot layout and records the viewer.
 * Settings are read at construction and on reload, and a repeating task drops snapshots older than
 * the expiration time.
 */
package me.v0id.managers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import me.v0id.V0idChat;
import me.v0id.utils.Reloadable;
import me.v0id.utils.SchedulerUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manager for the chat inventory/item sharing system.
 * Handles [inv] for inventory sharing, [ender] for ender chest sharing,
 * and [item]/[i] for item showcase.
 */
public class ChatInventoryManager implements Reloadable {

    // Patterns for triggers
    public static final Pattern INV_PATTERN = Pattern.compile("\\[inv\\]", Pattern.CASE_INSENSITIVE);
    public static final Pattern ENDER_PATTERN = Pattern.compile("\\[ender\\]", Pattern.CASE_INSENSITIVE);
    /**
     * The alternation matches either the long [item] or the short [i] form in any letter case;
     * getItemTriggerPattern later tells the two apart within a message.
     */
    public static final Pattern ITEM_PATTERN = Pattern.compile("\\[item\\]|\\[i\\]", Pattern.CASE_INSENSITIVE);
    
    // GUI slot constants
    private static final int INVENTORY_GUI_SIZE = 54;
    
    private final V0idChat plugin;
    /**
     * Keyed by the random snapshot id carried in the click command, not by player UUID, so one
     * player can have several live snapshots at once.
     */
    private final Map<UUID, InventorySnapshot> inventorySnapshots;
    /**
     * Uses the same id scheme as inventorySnapshots, but an id is only looked up in the map chosen
     * by the type passed to openSnapshotGUI.
     */
    private final Map<UUID, InventorySnapshot> enderSnapshots;
    /**
     * Maps a player UUID to the epoch-millisecond time of that player's last setCooldown call;
     * entries are only removed by shutdown.
     */
    private final Map<UUID, Long> cooldowns;
    
    // Track players currently viewing snapshots
    private final Set<UUID> viewingPlayers;
    
    // Cleanup task reference
    private SchedulerUtils.TaskWrapper cleanupTask;
    
    // Snapshot type enum
    public enum SnapshotType {
        INVENTORY,
        ENDER_CHEST
    }
    
    // Configurable values
    private boolean enabled;
    /**
     * Compared against whole elapsed seconds. openSnapshotGUI and the cleanup task both read the
     * current value, so a reload also changes when existing snapshots expire.
     */
    private int expirationSeconds;
    private int cooldownSeconds;
    private Material fillerMaterial;
    private String inventoryTitle;
    /**
     * These are base slots: the GUI uses hotbarStart to hotbarStart+8 for the hotbar and
     * storageStart to storageStart+26 for the main storage.
     */
    private int hotbarStart;
    private int storageStart;
    private int helmetSlot;
    private int chestplateSlot;
    private int leggingsSlot;
    private int bootsSlot;
    private int offhandSlot;
    private int healthSlot;
    private int foodSlot;
    private int expSlot;
    private Material healthMaterial;
    private String healthName;
    private List<String> healthLore;
    private Material foodMaterial;
    private String foodName;
    private List<String> foodLore;
    private Material expMaterial;
    private String expName;
    private List<String> expLore;
    private String enderTitle;
    /**
     * Ender items are placed from enderStartSlot onward, and only as many as fit before enderSize.
     */
    private int enderStartSlot;
    private int enderSize;

    // Stored inventory snapshot
    public static class InventorySnapshot {
        private final UUID ownerUUID;
        private final String ownerName;
        /**
         * Holds clones of the storage contents taken at creation time; for ENDER_CHEST it holds
         * the ender chest storage instead of the player's inventory.
         */
        private final ItemStack[] contents;
        private final ItemStack[] armorContents;
        private final ItemStack offhandItem;
        /**
         * Health through expLevel are filled only for INVENTORY snapshots; ENDER_CHEST snapshots
         * keep 0 here and null armor and offhand.
         */
        private final double health;
        private final double maxHealth;
        private final int foodLevel;
        private final int expLevel;
        /**
         * Epoch milliseconds; both openSnapshotGUI and the cleanup sweep measure age from this
         * value.
         */
        private final long creationTime;
        private final SnapshotType type;

        /**
         * Items are cloned at this point, so later changes to the player's inventory do not alter
         * what viewers of this snapshot see.
         */
        public InventorySnapshot(Player player, SnapshotType type) {
            this.ownerUUID = player.getUniqueId();
            this.ownerName = player.getName();
            this.type = type;
            this.creationTime = System.currentTimeMillis();
            
            if (type == SnapshotType.INVENTORY) {
                this.contents = cloneItemArray(player.getInventory().getStorageContents());
                this.armorContents = cloneItemArray(player.getInventory().getArmorContents());
                this.offhandItem = player.getInventory().getItemInOffHand().clone();
                this.health = player.getHealth();
                // The maximum comes from the attribute value, so a raised maximum such as 30 is
                // what fills the %max_health% placeholder.
                this.maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                this.foodLevel = player.getFoodLevel();
                this.expLevel = player.getLevel();
            } else {
                this.contents = cloneItemArray(player.getEnderChest().getStorageContents());
                this.armorContents = null;
                this.offhandItem = null;
                this.health = 0;
                this.maxHealth = 0;
                this.foodLevel = 0;
                this.expLevel = 0;
            }
        }
        
        /**
         * A null array becomes an empty one, and null entries stay null, so the GUI code's null
         * checks still cover empty slots; for example [sword, null] becomes [copy of sword, null].
         */
        private ItemStack[] cloneItemArray(ItemStack[] original) {
            if (original == null) return new ItemStack[0];
            ItemStack[] cloned = new ItemStack[original.length];
            for (int i = 0; i < original.length; i++) {
                cloned[i] = original[i] != null ? original[i].clone() : null;
            }
            return cloned;
        }

        public UUID getOwnerUUID() { return ownerUUID; }
        public String getOwnerName() { return ownerName; }
        /**
         * Returns the stored array itself, not a copy, so writing into it changes the snapshot.
         */
        public ItemStack[] getContents() { return contents; }
        public ItemStack[] getArmorContents() { return armorContents; }
        public ItemStack getOffhandItem() { return offhandItem; }
        public double getHealth() { return health; }
        public double getMaxHealth() { return maxHealth; }
        public int getFoodLevel() { return foodLevel; }
        public int getExpLevel() { return expLevel; }
        public long getCreationTime() { return creationTime; }
        public SnapshotType getType() { return type; }
    }

    /**
     * Each construction starts its own cleanup timer, which keeps running until cancelCleanupTask
     * is called.
     */
    public ChatInventoryManager(V0idChat plugin) {
        this.plugin = plugin;
        this.inventorySnapshots = new ConcurrentHashMap<>();
        this.enderSnapshots = new ConcurrentHashMap<>();
        this.cooldowns = new ConcurrentHashMap<>();
        this.viewingPlayers = ConcurrentHashMap.newKeySet();
        
        loadConfiguration();
        
        startCleanupTask();
    }

    @Override
    public void reload() {
        // Only re-reads settings; the cleanup timer keeps its original schedule, and existing
        // snapshots, cooldowns and viewers stay as they are.
        loadConfiguration();
    }

    /**
     * Load configuration values from config.yml
     */
    public void loadConfiguration() {
        // Every read supplies a default, so missing keys fall back without errors; getStringList
        // gives an empty list when a lore key is absent.
        FileConfiguration config = plugin.getConfig();
        
        this.enabled = config.getBoolean("chat-inventory.enabled", true);
        this.expirationSeconds = config.getInt("chat-inventory.expiration-seconds", 300);
        this.cooldownSeconds = config.getInt("chat-inventory.cooldown", 10);
        
        // Filler item
        String fillerMaterialName = config.getString("chat-inventory.filler-item", "GRAY_STAINED_GLASS_PANE");
        try {
            // Upper-casing accepts lowercase names such as gray_stained_glass_pane; an unknown
            // name falls back to the gray glass pane.
            this.fillerMaterial = Material.valueOf(fillerMaterialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            this.fillerMaterial = Material.GRAY_STAINED_GLASS_PANE;
        }
        
        // Inventory GUI config
        this.inventoryTitle = config.getString("chat-inventory.layouts.inventory.title", "&8%player%'s Inventory");
        // The defaults lay out the 54-slot GUI as hotbar 0-8, storage 9-35, armor 36-39, offhand
        // 40 and status items 45-47.
        this.hotbarStart = config.getInt("chat-inventory.layouts.inventory.hotbar-start", 0);
        this.storageStart = config.getInt("chat-inventory.layouts.inventory.storage-start", 9);
        this.helmetSlot = config.getInt("chat-inventory.layouts.inventory.helmet-slot", 36);
        this.chestplateSlot = config.getInt("chat-inventory.layouts.inventory.chestplate-slot", 37);
        this.leggingsSlot = config.getInt("chat-inventory.layouts.inventory.leggings-slot", 38);
        this.bootsSlot = config.getInt("chat-inventory.layouts.inventory.boots-slot", 39);
        this.offhandSlot = config.getInt("chat-inventory.layouts.inventory.offhand-slot", 40);
        this.healthSlot = config.getInt("chat-inventory.layouts.inventory.health-slot", 45);
        this.foodSlot = config.getInt("chat-inventory.layouts.inventory.food-slot", 46);
        this.expSlot = config.getInt("chat-inventory.layouts.inventory.exp-slot", 47);
        
        // Status items
        this.healthMaterial = parseMaterial(config.getString("chat-inventory.layouts.inventory.health-item.material", "RED_WOOL"), Material.RED_WOOL);
        // Names use & color codes and the %health% and %max_health% placeholders, which
        // createHealthItem fills in.
        this.healthName = config.getString("chat-inventory.layouts.inventory.health-item.name", "&c❤ Can: %health%/%max_health%");
        this.healthLore = config.getStringList("chat-inventory.layouts.inventory.health-item.lore");
        
        this.foodMaterial = parseMaterial(config.getString("chat-inventory.layouts.inventory.food-item.material", "COOKED_BEEF"), Material.COOKED_BEEF);
        this.foodName = config.getString("chat-inventory.layouts.inventory.food-item.name", "&6🍖 Açlık: %food_level%/20");
        this.foodLore = config.getStringList("chat-inventory.layouts.inventory.food-item.lore");
        
        this.expMaterial = parseMaterial(config.getString("chat-inventory.layouts.inventory.exp-item.material", "EXPERIENCE_BOTTLE"), Material.EXPERIENCE_BOTTLE);
        this.expName = config.getString("chat-inventory.layouts.inventory.exp-item.name", "&a✦ Tecrübe Seviyesi: %exp_level%");
        this.expLore = config.getStringList("chat-inventory.layouts.inventory.exp-item.lore");
        
        // Ender Chest config
        this.enderTitle = config.getString("chat-inventory.layouts.ender-chest.title", "&5%player%'s Ender Chest");
        this.enderStartSlot = config.getInt("chat-inventory.layouts.ender-chest.start-slot", 0);
        // Passed straight to Bukkit.createInventory as the ender GUI size, and it also caps how
        // many ender items are copied.
        this.enderSize = config.getInt("chat-inventory.layouts.ender-chest.size", 27);
    }

    private void startCleanupTask() {
        // Both the delay and the period are 20 × 60 = 1200, so the first sweep waits as long as
        // the gap between later sweeps.
        cleanupTask = SchedulerUtils.runTimer(plugin, this::cleanupExpiredSnapshots, 20L * 60, 20L * 60);
    }
    
    /**
     * Stops the cleanup task.
     */
    public void cancelCleanupTask() {
        // Nulling the reference makes a second call do nothing.
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean containsTrigger(String message) {
        // Stops at the first trigger found; find() searches anywhere in the text, so "look [INV]
        // here" counts.
        return INV_PATTERN.matcher(message).find() || 
               ENDER_PATTERN.matcher(message).find() || 
               ITEM_PATTERN.matcher(message).find();
    }

    public boolean hasInventoryTrigger(String message) {
        return INV_PATTERN.matcher(message).find();
    }

    public boolean hasEnderTrigger(String message) {
        return ENDER_PATTERN.matcher(message).find();
    }

    public boolean hasItemTrigger(String message) {
        return ITEM_PATTERN.matcher(message).find();
    }

    public boolean isOnCooldown(Player player) {
        // Holders of this permission are never on cooldown here, though getRemainingCooldown still
        // reports time for them.
        if (player.hasPermission("v0idchat.bypass.chatinv.cooldown")) {
            return false;
        }

        Long lastUsage = cooldowns.get(player.getUniqueId());
        if (lastUsage == null) {
            return false;
        }

        // Integer division truncates to whole seconds: with cooldownSeconds 10, 9.9 s elapsed
        // gives 9 and still blocks, while 10.0 s gives 10 and passes.
        long elapsed = (System.currentTimeMillis() - lastUsage) / 1000;
        return elapsed < cooldownSeconds;
    }

    public long getRemainingCooldown(Player player) {
        Long lastUsage = cooldowns.get(player.getUniqueId());
        if (lastUsage == null) {
            return 0;
        }

        long elapsed = (System.currentTimeMillis() - lastUsage) / 1000;
        // For example, a cooldown of 10 with 3.7 s elapsed gives 10 - 3 = 7; Math.max keeps the
        // result at 0 once the cooldown is over.
        return Math.max(0, cooldownSeconds - elapsed);
    }

    public void setCooldown(Player player) {
        // isOnCooldown does not call this, so the caller must record each use itself; every call
        // restarts the window from now.
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Create an inventory snapshot for a player
     */
    public UUID createInventorySnapshot(Player player) {
        // Each call makes a fresh random id, so sharing twice gives two independent snapshots.
        UUID snapshotId = UUID.randomUUID();
        InventorySnapshot snapshot = new InventorySnapshot(player, SnapshotType.INVENTORY);
        inventorySnapshots.put(snapshotId, snapshot);
        return snapshotId;
    }

    /**
     * Create an ender chest snapshot for a player
     */
    public UUID createEnderSnapshot(Player player) {
        UUID snapshotId = UUID.randomUUID();
        InventorySnapshot snapshot = new InventorySnapshot(player, SnapshotType.ENDER_CHEST);
        enderSnapshots.put(snapshotId, snapshot);
        return snapshotId;
    }

    /**
     * Build an inventory/ender display message
     */
    public Component buildSnapshotMessage(Player sender, UUID snapshotId, SnapshotType type) {
        Component displayComponent;
        Component hoverComponent;
        
        if (type == SnapshotType.INVENTORY) {
            // Display text comes from the messages file; only the hover text gets the %player%
            // replacement.
            displayComponent = plugin.getMessagesManager().getMessage("chatinv-inventory-display");
            hoverComponent = plugin.getMessagesManager().getMessage("chatinv-inventory-hover", "%player%", sender.getName());
        } else {
            displayComponent = plugin.getMessagesManager().getMessage("chatinv-ender-display");
            hoverComponent = plugin.getMessagesManager().getMessage("chatinv-ender-hover", "%player%", sender.getName());
        }
        
        // The click runs "/chatinvview <snapshot id> INVENTORY" or the same with ENDER_CHEST. It
        // carries the enum constant name so the id can be looked up in the matching map.
        return displayComponent
            .hoverEvent(HoverEvent.showText(hoverComponent))
            .clickEvent(ClickEvent.runCommand("/chatinvview " + snapshotId.toString() + " " + type.name()));
    }

    /**
     * Build an item showcase display message
     */
    public Component buildItemMessage(Player sender, ItemStack item) {
        // Returns null rather than an empty component for no item or for air, so callers must
        // check for null.
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }

        Component itemDisplayName = getItemDisplayComponent(item);

        // Get amount
        int amount = item.getAmount();

        // Build the main message with template parsing
        String displayTemplate = plugin.getMessagesManager().getMessageString("chatinv-item-display",
            "%amount%", String.valueOf(amount));
        
        // Parse the template with MiniMessage
        MiniMessage mm = MiniMessage.miniMessage();
        
        // Split and insert item name
        String[] parts = displayTemplate.split("%item%", 2);
        // The template is split on the first %item% only (limit 2). For example, "<gray>x%amount%
        // %item%" with amount 3 gives "<gray>x3 " and "", so only the prefix is parsed. If the
        // template has no %item%, the item name is appended at the end.
        Component result = Component.empty();
        
        // Each side is deserialized on its own, so a tag left open in the prefix does not style
        // the item name, which is appended as a sibling.
        if (parts.length >= 1 && !parts[0].isEmpty()) {
            result = result.append(mm.deserialize(parts[0]));
        }
        
        result = result.append(itemDisplayName);
        
        if (parts.length >= 2 && !parts[1].isEmpty()) {
            result = result.append(mm.deserialize(parts[1]));
        }
        
        // Create item hover and apply to the entire result using asHoverEvent()
        HoverEvent<?> itemHover = item.asHoverEvent();
        // The item hover is set on the outer component, so hovering any part of the message shows
        // the item tooltip.
        return result.hoverEvent(itemHover);
    }
    
    /**
     * Get item display component, handling items with and without meta
     */
    private Component getItemDisplayComponent(ItemStack item) {
        // A custom display name is kept as a component with its own styling rather than being
        // rebuilt from the material.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().displayName();
        }
        
        // Use Material name with proper formatting
        String materialName = item.getType().name().toLowerCase().replace("_", " ");
        // For example, DIAMOND_SWORD becomes "diamond sword" and then "Diamond Sword".
        String[] words = materialName.split(" ");
        StringBuilder formattedName = new StringBuilder();
        for (String word : words) {
            if (formattedName.length() > 0) {
                formattedName.append(" ");
            }
            formattedName.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.text(formattedName.toString());
    }

    /**
     * Open a snapshot GUI for a viewer
     */
    public void openSnapshotGUI(Player viewer, UUID snapshotId, SnapshotType type) {
        // The type argument picks the map, so an id looked up under the wrong type is reported as
        // expired.
        Map<UUID, InventorySnapshot> storage = (type == SnapshotType.INVENTORY) ? inventorySnapshots : enderSnapshots;
        InventorySnapshot snapshot = storage.get(snapshotId);
        
        if (snapshot == null) {
            viewer.sendMessage(plugin.getMessagesManager().getMessage("chatinv-expired"));
            return;
        }
        
        // Check expiration
        long elapsed = (System.currentTimeMillis() - snapshot.getCreationTime()) / 1000;
        // Compares truncated seconds with >: with expirationSeconds 300, a snapshot 300.9 s old
        // still opens, while one 301 s old is removed at once instead of waiting for the next
        // sweep.
        if (elapsed > expirationSeconds) {
            storage.remove(snapshotId);
            viewer.sendMessage(plugin.getMessagesManager().getMessage("chatinv-expired"));
            return;
        }
        
        Inventory gui;
        
        if (type == SnapshotType.INVENTORY) {
            gui = createInventoryGUI(snapshot);
        } else {
            gui = createEnderChestGUI(snapshot);
        }
        
        // Register viewing player
        viewingPlayers.add(viewer.getUniqueId());
        // The viewer is recorded first, so isViewing is already true once the GUI is open; the
        // entry stays until removeViewer is called.
        viewer.openInventory(gui);
    }
    
    /**
     * Check if a player is currently viewing a snapshot
     */
    public boolean isViewing(Player player) {
        return viewingPlayers.contains(player.getUniqueId());
    }
    
    /**
     * Remove a player from viewing tracking
     */
    public void removeViewer(Player player) {
        viewingPlayers.remove(player.getUniqueId());
    }

    /**
     * Runs on the timer and only touches the two snapshot maps, leaving cooldowns and viewer
     * tracking alone.
     */
    private void cleanupExpiredSnapshots() {
        long currentTime = System.currentTimeMillis();
        // The 1000L literal makes the product a long. Because this compares raw milliseconds with
        // >, the sweep can drop a snapshot up to a second before openSnapshotGUI's
        // truncated-seconds check would reject it.
        long expirationMs = expirationSeconds * 1000L;
        
        // Clean inventory snapshots
        inventorySnapshots.entrySet().removeIf(entry ->
            (currentTime - entry.getValue().getCreationTime()) > expirationMs
        );
        
        // Clean ender snapshots
        enderSnapshots.entrySet().removeIf(entry ->
            (currentTime - entry.getValue().getCreationTime()) > expirationMs
        );
    }

    /**
     * Create inventory GUI
     */
    private Inventory createInventoryGUI(InventorySnapshot snapshot) {
        // Replace placeholder in title first
        String title = inventoryTitle.replace("%player%", snapshot.getOwnerName());
        // Colorize the title
        title = colorize(title);
        // The GUI is always 54 slots whatever the layout; the title is a §-coded legacy string
        // turned into a component.
        Inventory gui = Bukkit.createInventory(null, INVENTORY_GUI_SIZE, LegacyComponentSerializer.legacySection().deserialize(title));
        
        // Track which slots will have content
        Set<Integer> inventorySlots = new HashSet<>();
        // Hotbar slots
        for (int i = 0; i < 9; i++) {
            inventorySlots.add(hotbarStart + i);
        }
        // Storage slots
        for (int i = 0; i < 27; i++) {
            inventorySlots.add(storageStart + i);
        }
        // Armor and offhand
        inventorySlots.add(helmetSlot);
        inventorySlots.add(chestplateSlot);
        inventorySlots.add(leggingsSlot);
        inventorySlots.add(bootsSlot);
        inventorySlots.add(offhandSlot);
        // Status items
        inventorySlots.add(healthSlot);
        inventorySlots.add(foodSlot);
        inventorySlots.add(expSlot);
        
        // Fill all other slots with filler item
        ItemStack filler = createFillerItem();
        // With the defaults the set covers 0-40 and 45-47. Every other slot gets the filler, and
        // slots in the set stay empty unless an item is placed there below.
        for (int i = 0; i < INVENTORY_GUI_SIZE; i++) {
            if (!inventorySlots.contains(i)) {
                gui.setItem(i, filler);
            }
        }
        
        // Set main inventory items
        ItemStack[] contents = snapshot.getContents();
        if (contents != null) {
            // Hotbar (slots 0-8 in contents -> hotbarStart onwards in gui)
            for (int i = 0; i < 9; i++) {
                // Contents indices 0-8 are the hotbar. The length check covers arrays shorter than
                // 36, and null or air leaves the GUI slot empty.
                if (i < contents.length && contents[i] != null && contents[i].getType() != Material.AIR) {
                    gui.setItem(hotbarStart + i, contents[i]);
                }
            }
            // Storage (slots 9-35 in contents -> storageStart onwards in gui)
            for (int i = 9; i < 36; i++) {
                if (i < contents.length && contents[i] != null && contents[i].getType() != Material.AIR) {
                    // Index 9 maps to storageStart: with the defaults, contents[20] lands in slot
                    // 20, while with storageStart 18 it would land in slot 18 + 11 = 29.
                    gui.setItem(storageStart + (i - 9), contents[i]);
                }
            }
        }
        
        // Set armor slots
        // Bukkit armor array: [0] = boots, [1] = leggings, [2] = chestplate, [3] = helmet
        ItemStack[] armorContents = snapshot.getArmorContents();
        // The null and length checks let snapshots without a four-entry armor array skip armor
        // placement entirely.
        if (armorContents != null && armorContents.length >= 4) {
            if (armorContents[3] != null && armorContents[3].getType() != Material.AIR) {
                gui.setItem(helmetSlot, armorContents[3]);
            }
            if (armorContents[2] != null && armorContents[2].getType() != Material.AIR) {
                gui.setItem(chestplateSlot, armorContents[2]);
            }
            if (armorContents[1] != null && armorContents[1].getType() != Material.AIR) {
                gui.setItem(leggingsSlot, armorContents[1]);
            }
            if (armorContents[0] != null && armorContents[0].getType() != Material.AIR) {
                gui.setItem(bootsSlot, armorContents[0]);
            }
        }
        
        // Set offhand
        if (snapshot.getOffhandItem() != null && snapshot.getOffhandItem().getType() != Material.AIR) {
            gui.setItem(offhandSlot, snapshot.getOffhandItem());
        }
        
        // Set status items
        gui.setItem(healthSlot, createHealthItem(snapshot.getHealth(), snapshot.getMaxHealth()));
        gui.setItem(foodSlot, createFoodItem(snapshot.getFoodLevel()));
        gui.setItem(expSlot, createExpItem(snapshot.getExpLevel()));
        
        return gui;
    }

    /**
     * Create ender chest GUI
     */
    private Inventory createEnderChestGUI(InventorySnapshot snapshot) {
        // Replace placeholder in title first
        String title = enderTitle.replace("%player%", snapshot.getOwnerName());
        // Colorize the title
        title = colorize(title);
        // Uses the same replace-then-colorize title handling as the inventory GUI, but the size is
        // set in the config.
        Inventory gui = Bukkit.createInventory(null, enderSize, LegacyComponentSerializer.legacySection().deserialize(title));
        
        ItemStack[] contents = snapshot.getContents();
        if (contents != null) {
            // Copies no more than the slots from enderStartSlot to the end of the GUI.
            for (int i = 0; i < Math.min(contents.length, enderSize - enderStartSlot); i++) {
                // For example, size 27 and start 9 allow 18 copies, contents[0..17] into slots
                // 9-26, so ender chest slots 18-26 are not shown. Unlike the inventory GUI, unused
                // slots get no filler.
                if (contents[i] != null && contents[i].getType() != Material.AIR) {
                    gui.setItem(enderStartSlot + i, contents[i]);
                }
            }
        }
        
        return gui;
    }

    private ItemStack createFillerItem() {
        ItemStack filler = new ItemStack(fillerMaterial);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            // A single-space name blanks the item's shown name in the tooltip.
            meta.displayName(Component.text(" "));
        }
        filler.setItemMeta(meta);
        return filler;
    }
    
    /**
     * Parse a material name string with a fallback default
     */
    private Material parseMaterial(String name, Material fallback) {
        // Null, empty and unknown names all return the fallback; upper-casing accepts lowercase
        // config values.
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
    
    /**
     * Create a status item (health, food, or exp) with configurable material, name, lore, and replacements
     */
    private ItemStack createStatusItem(Material material, String nameTemplate, List<String> loreTemplates, String... replacements) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Apply replacements to name and colorize
            String name = nameTemplate;
            // Replacements come as target/value pairs, and i < length - 1 skips a trailing
            // unpaired entry. For example, ("%food_level%", "17") turns "&6Food: %food_level%/20"
            // into "&6Food: 17/20".
            for (int i = 0; i < replacements.length - 1; i += 2) {
                name = name.replace(replacements[i], replacements[i + 1]);
            }
            // Status text is parsed with & codes directly, unlike the GUI titles, which colorize
            // converts to § first.
            meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(name));
            
            // Apply replacements to lore and colorize
            if (loreTemplates != null && !loreTemplates.isEmpty()) {
                List<Component> lore = new ArrayList<>();
                for (String loreLine : loreTemplates) {
                    String processedLine = loreLine;
                    for (int i = 0; i < replacements.length - 1; i += 2) {
                        processedLine = processedLine.replace(replacements[i], replacements[i + 1]);
                    }
                    lore.add(LegacyComponentSerializer.legacyAmpersand().deserialize(processedLine));
                }
                meta.lore(lore);
            }
        }
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createHealthItem(double health, double maxHealth) {
        // %.1f keeps one decimal for health and %.0f rounds the maximum, so 17.5 and 20.0 give
        // "17.5" and "20". Both use the default locale, which may pick a comma as the decimal
        // separator.
        return createStatusItem(
            healthMaterial,
            healthName,
            healthLore,
            "%health%", String.format("%.1f", health),
            "%max_health%", String.format("%.0f", maxHealth)
        );
    }

    private ItemStack createFoodItem(int foodLevel) {
        return createStatusItem(
            foodMaterial,
            foodName,
            foodLore,
            "%food_level%", String.valueOf(foodLevel)
        );
    }

    private ItemStack createExpItem(int expLevel) {
        return createStatusItem(
            expMaterial,
            expName,
            expLore,
            "%exp_level%", String.valueOf(expLevel)
        );
    }

    /**
     * Simple colorize method for § color codes
     */
    private String colorize(String text) {
        // Replaces every '&', not only those before a color code, so a literal '&' in a title also
        // becomes '§'.
        return text.replace('&', '§');
    }

    /**
     * Shutdown and cleanup
     */
    public void shutdown() {
        // Empties all in-memory state; the cleanup timer is stopped separately through
        // cancelCleanupTask.
        inventorySnapshots.clear();
        enderSnapshots.clear();
        cooldowns.clear();
        viewingPlayers.clear();
    }
    
    /**
     * Get the item trigger pattern string for a message
     */
    public String getItemTriggerPattern(String message) {
        // Compiles a fresh pattern on each call. If [item] appears anywhere it wins; otherwise the
        // [i] form is returned, even when the message has neither trigger.
        if (Pattern.compile("\\[item\\]", Pattern.CASE_INSENSITIVE).matcher(message).find()) {
            // The returned string carries the inline (?i) flag, so it matches any letter case when
            // compiled on its own without extra flags.
            return "(?i)\\[item\\]";
        }
        return "(?i)\\[i\\]";
    }
}

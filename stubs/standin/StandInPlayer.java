// Stand-in for a Paper player, written for this project: acts like a connected client and keeps what reached it.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.title.TitlePart;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Set<String> denied = ConcurrentHashMap.newKeySet();
    private volatile Component displayName;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest = new StandInInventory(this, 27, Component.text("Ender Chest"));
    private final AttributeInstance maxHealth = new MaxHealth();
    private volatile Location location;
    private volatile View open;
    private final Map<Object, Progress> progress = new ConcurrentHashMap<>();

    private final List<Component> messages = StandInServer.syncList();
    private final List<String> actionBars = StandInServer.syncList();
    private final List<Title> titles = StandInServer.syncList();
    private final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();
    private final List<Sound> sounds = StandInServer.syncList();
    private final List<String> toasts = StandInServer.syncList();
    volatile Collection<String> commandList = List.of();
    private Title.Times titleTimes;
    private Component subtitle = Component.empty();

    StandInPlayer(StandInServer server, String name, boolean op, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.permissions.addAll(permissions);
        this.displayName = Component.text(name);
        this.location = new Location(server.world, 0, 64, 0);
    }

    // ---- control API ----

    /** Chat: AsyncChatEvent (viewers: everyone online and the console), then the rendered line to each viewer left. */
    @Override
    public void chat(String text) {
        if (text.startsWith("/")) {
            command(text);
            return;
        }
        Set<Audience> viewers = StandInServer.chatViewers(server);
        ChatRenderer vanilla = (source, sourceName, message, viewer) ->
                Component.text("<").append(sourceName).append(Component.text("> ")).append(message);
        Component message = Component.text(text);
        AsyncChatEvent event = new AsyncChatEvent(true, this, viewers, vanilla, message, message,
                SignedMessage.system(text, message));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        for (Audience viewer : new ArrayList<>(event.viewers())) {
            viewer.sendMessage(event.renderer().render(this, displayName(), event.message(), viewer));
        }
    }

    /** "/msg Bob hi": PlayerCommandPreprocessEvent, then the command; true when the command ran. */
    public boolean command(String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, line.startsWith("/") ? line : "/" + line);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        return server.runCommand(this, event.getMessage().substring(1));
    }

    /** "/v0idchat send " gives the command's TabCompleter answer; "/v0" the command names starting so. */
    public List<String> tabComplete(String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        if (parts.length == 1) {
            return server.commandNames(this).stream().filter(n -> n.startsWith(parts[0].toLowerCase())).toList();
        }
        PluginCommand cmd = server.command(parts[0]);
        if (cmd == null || !cmd.testPermissionSilent(this)) return List.of();
        return cmd.tabComplete(this, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * InventoryClickEvent in the open inventory; if not cancelled a top-inventory item moves into the player's
     * inventory (what does not fit stays).
     */
    public void click(int rawSlot, boolean rightClick) {
        View view = open;
        if (view == null) throw new IllegalStateException(name + " has no inventory open");
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, rightClick);
        server.getPluginManager().callEvent(event);
        Inventory top = view.getTopInventory();
        if (event.isCancelled() || rawSlot < 0 || rawSlot >= top.getSize() || top.getItem(rawSlot) == null) return;
        top.setItem(rawSlot, inventory.addItem(top.getItem(rawSlot)).get(0));
    }

    /** InventoryDragEvent over the slot; if not cancelled the main-hand item is put into that top-inventory slot. */
    public void drag(int rawSlot) {
        View view = open;
        if (view == null) throw new IllegalStateException(name + " has no inventory open");
        InventoryDragEvent event = new InventoryDragEvent(view, Set.of(rawSlot));
        server.getPluginManager().callEvent(event);
        ItemStack hand = inventory.getItem(0);
        if (event.isCancelled() || hand == null || rawSlot >= view.getTopInventory().getSize()) return;
        view.getTopInventory().setItem(rawSlot, hand);
        inventory.setItem(0, null);
    }

    /** PlayerMoveEvent one block east; the player moves unless it is cancelled. */
    public void move() {
        Location from = location;
        Location to = new Location(from.getWorld(), from.getX() + 1, from.getY(), from.getZ());
        PlayerMoveEvent event = new PlayerMoveEvent(this, from.clone(), to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) location = event.getTo();
    }

    /** Adds to the inventory: into the main hand when it is empty, the rest as addItem places it. */
    public void give(Material material, int amount) {
        ItemStack stack = new ItemStack(material, amount);
        if (inventory.getItem(0) == null) {
            ItemStack held = new ItemStack(material, Math.min(amount, material.getMaxStackSize()));
            inventory.setItem(0, held);
            stack.setAmount(amount - held.getAmount());
        }
        if (stack.getAmount() > 0) inventory.addItem(stack);
    }

    public List<Component> messages() { return copy(messages); }
    public List<String> chat() { return copy(messages).stream().map(StandInServer.PLAIN::serialize).toList(); }
    public List<String> actionBars() { return copy(actionBars); }
    public List<Title> titles() { return copy(titles); }
    /** The boss bars shown now. */
    public Set<BossBar> bossBars() { return Set.copyOf(bossBars); }
    public List<Sound> sounds() { return copy(sounds); }
    /** Plain text of each toast's title. */
    public List<String> toasts() { return copy(toasts); }
    /** The open top inventory, or null. */
    public Inventory openInventory() { View v = open; return v == null ? null : v.top; }
    /** What the PlayerCommandSendEvent left, sent on join. */
    public Collection<String> commandList() { return commandList; }

    /** Forgets the messages, action bars, titles, sounds and toasts (the boss bars shown and the open inventory stay). */
    public void clearReceived() {
        messages.clear();
        actionBars.clear();
        titles.clear();
        sounds.clear();
        toasts.clear();
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    /** Sets the permission to false for this player, overriding plugin.yml's default. */
    public void denyPermission(String permission) {
        denied.add(permission);
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return List.copyOf(list);
        }
    }

    private void echo(String kind, String text) {
        if (StandInServer.echo) System.out.println("[" + name + " " + kind + "] " + text);
    }

    // ---- what reaches the player ----

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        messages.add(message);
        echo("chat", StandInServer.PLAIN.serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        String text = StandInServer.PLAIN.serialize(message);
        actionBars.add(text);
        echo("actionbar", text);
    }

    /** Title parts come as times, subtitle, title (Audience.showTitle); the title part completes a title. */
    @Override
    public synchronized <T> void sendTitlePart(TitlePart<T> part, T value) {
        if (part == TitlePart.TIMES) titleTimes = (Title.Times) value;
        else if (part == TitlePart.SUBTITLE) subtitle = (Component) value;
        else if (part == TitlePart.TITLE) {
            titles.add(Title.title((Component) value, subtitle, titleTimes));
            echo("title", StandInServer.PLAIN.serialize((Component) value) + " / " + StandInServer.PLAIN.serialize(subtitle));
            subtitle = Component.empty();
            titleTimes = null;
        }
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) echo("bossbar", "shown: " + StandInServer.PLAIN.serialize(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) echo("bossbar", "hidden: " + StandInServer.PLAIN.serialize(bar.name()));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound is recorded, and location, volume and pitch only reach the echo, so it is
        // heard wherever the player stands; Paper plays it at that location, fading with distance.
        sounds.add(sound);
        echo("sound", sound + " volume " + volume + " pitch " + pitch);
    }

    // ---- inventories ----

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so listeners cannot cancel the opening; Paper fires it
        // and returns null when it is cancelled.
        closeInventory();
        View view = new View(inventory);
        open = view;
        if (StandInServer.echo) {
            StringBuilder text = new StringBuilder(StandInServer.PLAIN.serialize(view.title()));
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = inventory.getItem(i);
                if (item == null) continue;
                text.append("\n    ").append(i).append(": ").append(item.getType()).append(" x").append(item.getAmount());
                if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
                    text.append(" \"").append(StandInServer.PLAIN.serialize(item.getItemMeta().displayName())).append('"');
                }
            }
            echo("inventory", text.toString());
        }
        return view;
    }

    /** Closes the open inventory, firing InventoryCloseEvent. */
    @Override
    public void closeInventory() {
        View view = open;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        open = null;
    }

    private final class View implements InventoryView {
        final Inventory top;

        View(Inventory top) {
            this.top = top;
        }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return inventory; }
        @Override public HumanEntity getPlayer() { return StandInPlayer.this; }

        @Override
        public Component title() {
            return top instanceof StandInInventory s ? s.title() : Component.empty();
        }
    }

    // ---- advancements ----

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return progress.computeIfAbsent(advancement.getKey(), k -> new Progress(advancement));
    }

    private final class Progress implements AdvancementProgress {
        private final Advancement advancement;
        private final Set<String> awarded = ConcurrentHashMap.newKeySet();

        Progress(Advancement advancement) {
            this.advancement = advancement;
        }

        @Override public Advancement getAdvancement() { return advancement; }
        @Override public boolean isDone() { return awarded.containsAll(advancement.getCriteria()); }
        @Override public boolean revokeCriteria(String criteria) { return awarded.remove(criteria); }
        @Override public Collection<String> getAwardedCriteria() { return Set.copyOf(awarded); }

        /** Awarding the last criterion of a toast advancement shows its toast. */
        @Override
        public boolean awardCriteria(String criteria) {
            if (!advancement.getCriteria().contains(criteria) || !awarded.add(criteria)) return false;
            if (isDone() && advancement instanceof StandInServer.StandInAdvancement a && a.toast() != null) {
                toasts.add(a.toast());
                echo("toast", a.toast());
            }
            return true;
        }

        @Override
        public Collection<String> getRemainingCriteria() {
            List<String> left = new ArrayList<>(advancement.getCriteria());
            left.removeAll(awarded);
            return left;
        }
    }

    // ---- the rest of Player ----

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return server.players.get(uuid) == this; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName == null ? Component.text(name) : displayName; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Throws here, while Paper returns the entity's scheduler.
     */
    @Override public EntityScheduler getScheduler() { throw StandInServer.notFolia(); }
    /**
     * Health, food level and experience level are fixed values here, not the player's state as on
     * Paper.
     */
    @Override public double getHealth() { return 20; }
    /**
     * Every attribute gets the same instance valued 20, where Paper gives each attribute its own
     * instance, or null when the entity lacks it.
     */
    @Override public AttributeInstance getAttribute(Attribute attribute) { return maxHealth; }
    @Override public int getFoodLevel() { return 20; }
    @Override public int getLevel() { return 0; }

    /** Denied permissions, then given ones, else plugin.yml's default for it (ops only when undeclared). */
    @Override
    public boolean hasPermission(String permission) {
        if (denied.contains(permission)) return false;
        return permissions.contains(permission) || server.permissionDefault(permission, op);
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return StandInServer.proxy(PlayerProfile.class, "PlayerProfile[" + name + "]",
                Map.of("getName", a -> name, "getId", a -> uuid, "getProperties", a -> Set.of()));
    }

    @Override public boolean equals(Object o) { return o instanceof StandInPlayer p && p.uuid.equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "StandInPlayer{" + name + "}"; }

    private static final class MaxHealth implements AttributeInstance {
        @Override public double getValue() { return 20; }
    }
}

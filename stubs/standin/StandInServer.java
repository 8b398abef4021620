// Stand-in for a Paper server, written for this project: runs the plugin in one JVM, driven by tests and standin.Console.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The server: loads the plugin from plugin.yml on the class path, keeps the players, events, commands, services,
 * advancements and the tick-driven scheduler, and records what the console receives.
 */
public final class StandInServer implements Server {
    /** The server's own commands, always sent to players on join. */
    static final List<String> SERVER_COMMANDS = List.of("plugins", "pl", "version", "ver", "help");
    static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /** When set (by Console), console lines and what players receive are printed to System.out. */
    static volatile boolean echo;

    private final Logger logger = new Logger("Minecraft", null) { };
    private final List<String> consoleOutput = Collections.synchronizedList(new ArrayList<>());
    private final ConsoleSender console = new ConsoleSender();
    final Map<UUID, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, List<String>> groups = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Events events = new Events();
    private final Services services = new Services();
    final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<NamespacedKey, StandInAdvancement> advancements = new ConcurrentHashMap<>();
    private final Unsafe unsafe = new Unsafe();
    final StandInWorld world = new StandInWorld();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private Map<String, PluginCommand> commands = Map.of();
    private JavaPlugin plugin;

    private StandInServer() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = new SimpleFormatter().formatMessage(record);
                consoleLine(record.getLevel().intValue() > Level.INFO.intValue() ? record.getLevel() : null, text);
                if (record.getThrown() != null) {
                    consoleLine(null, "  " + record.getThrown());
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    (echo ? System.out : System.err).print(trace);
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    // ---- control API ----

    /** Starts a fresh server with PlaceholderAPI and LuckPerms present, and enables the plugin. */
    public static StandInServer start(File dataFolder) {
        return start(dataFolder, true, true);
    }

    /** Starts a fresh server (Bukkit.getServer() answers with it) and enables the plugin of plugin.yml. */
    public static StandInServer start(File dataFolder, boolean placeholderApi, boolean luckPerms) {
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        server.load(dataFolder, placeholderApi, luckPerms);
        return server;
    }

    @SuppressWarnings("unchecked")
    private void load(File dataFolder, boolean placeholderApi, boolean luckPerms) {
        Map<String, Object> yml;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) authors.add(String.valueOf(yml.get("author")));
        if (yml.get("authors") instanceof List<?> list) list.forEach(a -> authors.add(String.valueOf(a)));
        Meta meta = new Meta(String.valueOf(yml.get("name")), String.valueOf(yml.get("main")),
                String.valueOf(yml.get("version")), List.copyOf(authors));
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((name, value) -> {
                Object def = value instanceof Map<?, ?> m ? m.get("default") : null;
                if (def != null) {
                    permissionDefaults.put(String.valueOf(name).toLowerCase(Locale.ROOT), String.valueOf(def).toLowerCase(Locale.ROOT));
                }
            });
        }
        if (placeholderApi) plugins.put("placeholderapi", otherPlugin("PlaceholderAPI"));
        if (luckPerms) {
            Plugin lp = otherPlugin("LuckPerms");
            plugins.put("luckperms", lp);
            services.register(LuckPerms.class, luckPerms(), lp, ServicePriority.Normal);
        }
        try {
            plugin = (JavaPlugin) Class.forName(meta.getMainClass()).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> cmds = new LinkedHashMap<>();
            if (yml.get("commands") instanceof Map<?, ?> cmdMap) {
                cmdMap.forEach((name, value) -> {
                    PluginCommand cmd = new PluginCommand(String.valueOf(name), plugin);
                    Map<String, Object> props = value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                    if (props.get("permission") != null) cmd.setPermission(String.valueOf(props.get("permission")));
                    if (props.get("usage") != null) cmd.setUsage(String.valueOf(props.get("usage")));
                    cmds.put(cmd.getName().toLowerCase(Locale.ROOT), cmd);
                });
            }
            commands = cmds;
            Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginMeta.class, File.class, Map.class);
            init.setAccessible(true);
            init.invoke(plugin, this, meta, dataFolder, cmds);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + meta.getMainClass(), e);
        }
        plugins.put(meta.getName().toLowerCase(Locale.ROOT), plugin);
        logger.info("[" + meta.getName() + "] Enabling " + meta.getName() + " v" + meta.getVersion());
        setEnabled(true);
    }

    private void setEnabled(boolean enabled) {
        try {
            Method set = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            set.setAccessible(true);
            set.invoke(plugin, enabled);
        } catch (InvocationTargetException e) {
            logger.log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + plugin.getName()
                    + " (Is it up to date?)", e.getCause());
            if (enabled) setEnabled(false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (!enabled) {
            events.handlers.removeIf(r -> r.plugin() == plugin);
            scheduler.cancelAll();
        }
    }

    /** The plugin's main class instance. */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** Disables the plugin (onDisable), ends all tasks, waits for async work, forgets handlers and players. */
    public void stop() {
        if (plugin != null && plugin.isEnabled()) {
            logger.info("[" + plugin.getName() + "] Disabling " + plugin.getName());
            setEnabled(false);
        }
        awaitAsync();
        scheduler.shutdown();
        events.handlers.clear();
        players.clear();
    }

    /** A non-op player given these permissions. */
    public StandInPlayer join(String name, String... permissions) {
        return join(name, false, Set.of(permissions), List.of());
    }

    public StandInPlayer joinOp(String name) {
        return join(name, true, Set.of(), List.of());
    }

    /**
     * A player joins: PlayerJoinEvent (its message, if left, is broadcast), then PlayerCommandSendEvent.
     * Groups are the player's LuckPerms groups, primary first; none means "default".
     */
    public StandInPlayer join(String name, boolean op, Set<String> permissions, List<String> groups) {
        StandInPlayer player = new StandInPlayer(this, name, op, permissions);
        this.groups.put(player.getUniqueId(), groups.isEmpty() ? List.of("default") : List.copyOf(groups));
        players.put(player.getUniqueId(), player);
        PlayerJoinEvent join = new PlayerJoinEvent(player,
                Component.text(name + " joined the game", NamedTextColor.YELLOW));
        events.callEvent(join);
        if (join.joinMessage() != null) broadcast(join.joinMessage());
        List<String> names = commandNames(player);
        PlayerCommandSendEvent send = new PlayerCommandSendEvent(player, names);
        events.callEvent(send);
        player.commandList = List.copyOf(send.getCommands());
        return player;
    }

    /** The player leaves: PlayerQuitEvent, its open inventory closes, then the quit message (if left) goes to the others. */
    public void quit(StandInPlayer player) {
        PlayerQuitEvent quit = new PlayerQuitEvent(player,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        events.callEvent(quit);
        player.closeInventory();
        players.remove(player.getUniqueId());
        if (quit.quitMessage() != null) broadcast(quit.quitMessage());
    }

    /** Advances the tick clock one tick at a time, running the sync tasks that fall due. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) scheduler.tick();
    }

    /** Waits until the scheduler's async tasks and CompletableFuture work are done. */
    public void awaitAsync() {
        scheduler.awaitAsync();
    }

    /** awaitAsync(); tick(1); awaitAsync(); tick(1). */
    public void settle() {
        awaitAsync();
        tick(1);
        awaitAsync();
        tick(1);
    }

    /** The console runs a command (a leading slash is ignored). */
    public boolean consoleCommand(String line) {
        return dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
    }

    /** Plain text of everything the console received or logged. */
    public List<String> consoleOutput() {
        synchronized (consoleOutput) {
            return new ArrayList<>(consoleOutput);
        }
    }

    public String setPlaceholders(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    // ---- internals used by the other stand-in classes ----

    void consoleLine(Level level, String text) {
        consoleOutput.add(text);
        if (echo) System.out.println("[console]" + (level == null ? " " : " " + level + ": ") + text);
    }

    /** Whether a player without an explicit grant holds the permission: plugin.yml's default, ops only if undeclared. */
    boolean permissionDefault(String permission, boolean op) {
        // Only "true", "false" and the three not-op spellings below are recognised, and any other
        // value counts as ops only. Bukkit strips separators and accepts further names, so values
        // such as "!operator" or "not_op" mean not-op there but ops only here.
        String def = permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op");
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    List<String> commandNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (PluginCommand cmd : commands.values()) {
            if (cmd.testPermissionSilent(sender)) names.add(cmd.getName());
        }
        names.addAll(SERVER_COMMANDS);
        return names;
    }

    PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs "label args..." for the sender; false when unknown, not permitted or failed. */
    boolean runCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (SERVER_COMMANDS.contains(label)) {
            serverCommand(sender, label);
            return true;
        }
        PluginCommand cmd = command(label);
        if (cmd == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        if (!cmd.testPermissionSilent(sender)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is a mistake.", NamedTextColor.RED));
            return false;
        }
        try {
            return cmd.execute(sender, label, args);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + plugin.getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
            return false;
        }
    }

    private void serverCommand(CommandSender sender, String label) {
        switch (label) {
            case "plugins", "pl" -> {
                List<String> names = new ArrayList<>();
                plugins.values().forEach(p -> names.add(p.getName()));
                Collections.sort(names);
                sender.sendMessage("Server Plugins (" + names.size() + "): " + String.join(", ", names));
            }
            case "version", "ver" -> sender.sendMessage("This server is running " + getName() + " version stand-in");
            default -> sender.sendMessage("Commands: /" + String.join(", /", commandNames(sender)));
        }
    }

    /** A proxy of the interface answering the named methods; any other call throws UnsupportedOperationException. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, String label, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) return answer.apply(a);
            return switch (method.getName()) {
                case "toString" -> label;
                case "hashCode" -> label.hashCode();
                case "equals" -> a[0] != null && Proxy.isProxyClass(a[0].getClass()) && label.equals(a[0].toString());
                default -> throw new UnsupportedOperationException(label + "." + method.getName() + " is not in the stand-in");
            };
        });
    }

    /** Another plugin (PlaceholderAPI, LuckPerms): just a name, always enabled. */
    private static Plugin otherPlugin(String name) {
        return proxy(Plugin.class, "Plugin[" + name + "]", Map.of("getName", a -> name, "isEnabled", a -> true));
    }

    /** LuckPerms with the groups each player was given at join. */
    private LuckPerms luckPerms() {
        QueryOptions options = proxy(QueryOptions.class, "QueryOptions[stand-in]", Map.of());
        Function<UUID, User> user = id -> {
            List<String> names = groups.get(id);
            if (names == null) return null;
            List<Group> list = new ArrayList<>();
            for (String g : names) list.add(proxy(Group.class, "Group[" + g + "]", Map.of("getName", a -> g)));
            StandInPlayer p = players.get(id);
            return proxy(User.class, "User[" + id + "]", Map.of(
                    "getUniqueId", a -> id,
                    "getUsername", a -> p == null ? null : p.getName(),
                    "getPrimaryGroup", a -> names.get(0),
                    "getQueryOptions", a -> options,
                    "getInheritedGroups", a -> list));
        };
        UserManager users = proxy(UserManager.class, "UserManager", Map.of("getUser", a -> {
            if (a[0] instanceof UUID id) return user.apply(id);
            Player p = getPlayerExact(String.valueOf(a[0]));
            return p == null ? null : user.apply(p.getUniqueId());
        }));
        return proxy(LuckPerms.class, "LuckPerms", Map.of("getUserManager", a -> users));
    }

    // ---- org.bukkit.Server ----

    @Override public String getName() { return "StandIn"; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return events; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public UnsafeValues getUnsafe() { return unsafe; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Advancement getAdvancement(NamespacedKey key) { return advancements.get(key); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    /** Every online player and the console. */
    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(getOnlinePlayers());
        all.add(console);
        return all;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    /** The player with this name, else the one whose name starts with it (the shortest such name). */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(prefix))
                .min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Sends to every online player and the console; returns the number of players. */
    @Override
    public int broadcast(Component message) {
        Collection<? extends Player> online = getOnlinePlayers();
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return runCommand(sender, commandLine);
    }

    /** A chest-like inventory; the size must be a multiple of 9 from 9 to 54. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    /**
     * Paper provides the global, region and async schedulers on ordinary non-Folia servers as
     * well, but here all three throw UnsupportedOperationException, so plugin code must use the
     * BukkitScheduler.
     */
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { throw notFolia(); }
    @Override public RegionScheduler getRegionScheduler() { throw notFolia(); }
    @Override public AsyncScheduler getAsyncScheduler() { throw notFolia(); }

    static UnsupportedOperationException notFolia() {
        return new UnsupportedOperationException("The stand-in server is not Folia");
    }

    // ---- parts ----

    /** plugin.yml's fields; the record's accessors are PluginMeta's getters. */
    private record Meta(String getName, String getMainClass, String getVersion, List<String> getAuthors)
            implements PluginMeta {
    }

    /** The console: has every permission and records what it receives. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public Server getServer() { return StandInServer.this; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }

        @Override
        public void sendMessage(String message) {
            sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void sendMessage(Identity source, Component message, MessageType type) {
            consoleLine(null, PLAIN.serialize(message));
        }
    }

    /** The plugin manager: plugins by name and the event handlers. */
    private final class Events implements PluginManager {
        private record Registered(Class<?> type, EventPriority priority, boolean ignoreCancelled, Object listener,
                                  Method method, Plugin plugin) {
        }

        final List<Registered> handlers = new CopyOnWriteArrayList<>();

        @Override
        public Plugin getPlugin(String name) {
            return plugins.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public boolean isPluginEnabled(String name) {
            Plugin p = getPlugin(name);
            return p != null && p.isEnabled();
        }

        /**
         * No check that the owner is enabled. Bukkit throws IllegalPluginAccessException when a
         * disabled plugin registers listeners.
         */
        @Override
        public void registerEvents(Listener listener, Plugin owner) {
            Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
            methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
            for (Method m : methods) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Registered(m.getParameterTypes()[0], h.priority(), h.ignoreCancelled(), listener, m, owner));
            }
        }

        /**
         * No thread check is made here. Bukkit throws IllegalStateException when a synchronous
         * event is called off the main thread, or an asynchronous one on it.
         */
        @Override
        public void callEvent(Event event) {
            List<Registered> due = new ArrayList<>();
            for (Registered r : handlers) if (r.type().isInstance(event)) due.add(r);
            due.sort(Comparator.comparing(Registered::priority));
            for (Registered r : due) {
                if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    r.method().invoke(r.listener(), event);
                } catch (InvocationTargetException e) {
                    logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                            + r.plugin().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static final class Services implements ServicesManager {
        private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new ConcurrentHashMap<>();

        /**
         * Keeps one provider per service, and a later registration replaces the earlier one
         * whatever the priorities. Bukkit keeps every provider, and getRegistration returns the
         * one with the highest priority.
         */
        @Override
        public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
            providers.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            return (RegisteredServiceProvider<T>) providers.get(service);
        }
    }

    /** Advancements from JSON: criteria, and the toast title when display.show_toast is true. */
    private final class Unsafe implements UnsafeValues {
        @Override
        public Advancement loadAdvancement(NamespacedKey key, String json) {
            if (advancements.containsKey(key)) throw new IllegalArgumentException("Advancement " + key + " already exists.");
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            List<String> criteria = new ArrayList<>(root.getAsJsonObject("criteria").keySet());
            String toast = null;
            JsonObject display = root.getAsJsonObject("display");
            if (display != null && display.has("show_toast") && display.get("show_toast").getAsBoolean()) {
                JsonElement title = display.get("title");
                toast = title == null ? "" : PLAIN.serialize(GsonComponentSerializer.gson().deserializeFromTree(title));
            }
            StandInAdvancement advancement = new StandInAdvancement(key, criteria, toast);
            advancements.put(key, advancement);
            return advancement;
        }

        @Override
        public boolean removeAdvancement(NamespacedKey key) {
            return advancements.remove(key) != null;
        }
    }

    record StandInAdvancement(NamespacedKey getKey, Collection<String> getCriteria, String toast) implements Advancement {
    }

    /** Everyone online and the console, as a mutable set (the viewers of a chat message). */
    static Set<Audience> chatViewers(StandInServer server) {
        Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
        viewers.add(server.console);
        return viewers;
    }

    static <T> List<T> syncList() {
        return Collections.synchronizedList(new ArrayList<>());
    }
}

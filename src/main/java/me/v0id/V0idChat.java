/*
 * Main plugin class: at enable it opens the database, builds one instance of each feature manager,
 * and keeps the managers that implement Reloadable. It hooks PlaceholderAPI and LuckPerms when
 * they are present, registers listeners and commands (some only if their feature is enabled), and
 * starts up to five timed announcers: chat, actionbar, title, bossbar and toast. Each announcer
 * reads its entry list from AnnouncerManager and steps through it with its own index. loadTasks
 * cancels and rebuilds all of them, and it runs both at enable and at the end of reloadPlugin,
 * after every registered Reloadable has reloaded. Other classes reach the managers and the global
 * chat-mute flag through the getters, and onDisable cancels the tasks before shutting down the
 * managers that have a shutdown step.
 */
package me.v0id;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.v0id.commands.AfkCommand;
import me.v0id.commands.ChatColorCommand;
import me.v0id.commands.ChatGamesCommand;
import me.v0id.commands.ChatInvViewCommand;
import me.v0id.commands.ClearChatCommand;
import me.v0id.commands.IgnoreCommand;
import me.v0id.commands.MessageCommand;
import me.v0id.commands.MuteChatCommand;
import me.v0id.commands.NickColorCommand;
import me.v0id.commands.ReloadCommand;
import me.v0id.commands.ReplyCommand;
import me.v0id.commands.SocialSpyCommand;
import me.v0id.commands.StaffChatCommand;
import me.v0id.commands.TogglePMCommand;
import me.v0id.gui.GuiListener;
import me.v0id.hooks.PlaceholderAPIHook;
import me.v0id.hooks.V0idChatPlaceholderExpansion;
import me.v0id.listeners.AfkListener;
import me.v0id.listeners.AntiTabListener;
import me.v0id.listeners.ChatInventoryListener;
import me.v0id.listeners.LegacyChatListener;
import me.v0id.listeners.ModernChatListener;
import me.v0id.listeners.PlayerJoinListener;
import me.v0id.listeners.PluginHiderListener;
import me.v0id.managers.AfkManager;
import me.v0id.managers.AnnouncerManager;
import me.v0id.managers.ChatColorManager;
import me.v0id.managers.ChatFilterManager;
import me.v0id.managers.ChatFormatManager;
import me.v0id.managers.ChatGamesManager;
import me.v0id.managers.ChatInventoryManager;
import me.v0id.managers.CommandManager;
import me.v0id.managers.ConfigManager;
import me.v0id.managers.CountdownManager;
import me.v0id.managers.DatabaseManager;
import me.v0id.managers.GuiManager;
import me.v0id.managers.IgnoresManager;
import me.v0id.managers.MentionManager;
import me.v0id.managers.MessagesManager;
import me.v0id.managers.NickColorManager;
import me.v0id.managers.PrivateMessageManager;
import me.v0id.managers.SocialSpyManager;
import me.v0id.managers.StaffChatManager;
import me.v0id.managers.UpdateChecker;
import me.v0id.utils.Reloadable;
import me.v0id.utils.SchedulerUtils;
import me.v0id.utils.TextAnimator;
import me.v0id.utils.ToastUtils;
import me.v0id.utils.Utils;
import me.v0id.utils.VersionUtils;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;
import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds one instance of each manager for the plugin's lifetime; the fields are assigned in
 * onEnable, so every getter returns null until that has run.
 */
public final class V0idChat extends JavaPlugin {

    /**
     * Created and initialized before any other manager is constructed and closed in onDisable; it
     * is never passed to registerIfReloadable, so a reload does not touch it.
     */
    private DatabaseManager databaseManager;
    private PrivateMessageManager privateMessageManager;
    private IgnoresManager ignoresManager;
    private MessagesManager messagesManager;
    private ConfigManager configManager;
    private ChatColorManager chatColorManager;
    private NickColorManager nickColorManager;
    private ChatFormatManager chatFormatManager;
    private AnnouncerManager announcerManager;
    private GuiManager guiManager;
    private MentionManager mentionManager;
    private SocialSpyManager socialSpyManager;
    private ChatFilterManager chatFilterManager;
    private StaffChatManager staffChatManager;
    private ChatInventoryManager chatInventoryManager;
    private CountdownManager countdownManager;
    private AfkManager afkManager;
    private ChatGamesManager chatGamesManager; // Chat-Minispiele
    private UpdateChecker updateChecker;
    /**
     * Stays null when no LuckPerms service is registered, so callers of getLuckPerms must handle
     * null.
     */
    private LuckPerms luckPerms;
    /**
     * Filled in registration order by onEnable and by registerReloadable, and reloadPlugin walks
     * it in that same order; it is never cleared, and nothing checks for duplicates.
     */
    private final List<Reloadable> reloadables = new ArrayList<>();

    /**
     * Kept only in memory: it starts false on every enable, is flipped by toggleChatMute, and is
     * not changed by reloadPlugin.
     */
    private boolean isChatMuted = false;
    /**
     * A single MiniMessage parser shared by every announcer and animation frame to turn config
     * strings into components.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();

    // Announcer tasks
    private SchedulerUtils.TaskWrapper chatTask;
    /**
     * Each handle stays null until startAnnouncer starts that announcer; it is replaced only when
     * the announcer starts again, and cancelAllTasks cancels whatever handle is present.
     */
    private SchedulerUtils.TaskWrapper actionbarTask;
    private SchedulerUtils.TaskWrapper titleTask;
    private SchedulerUtils.TaskWrapper bossbarTask;
    private SchedulerUtils.TaskWrapper toastTask;
    // Announcer boss bars still showing, hidden when the announcer tasks are cancelled
    private final Set<BossBar> shownBossBars = ConcurrentHashMap.newKeySet();
    // Track active animation tasks so they can be cancelled when the cycle advances
    private SchedulerUtils.TaskWrapper activeActionbarAnimation;
    /**
     * Set by playActionbarAnimation and playTitleAnimation, and reset to null by their cancel
     * helpers, so at most one animation of each kind runs at a time.
     */
    private SchedulerUtils.TaskWrapper activeTitleAnimation;

    /**
     * Position of the next entry to show in each announcer list. A run wraps the index to 0 when
     * it is past the end, and loadTasks resets it, so a reload restarts each list at its first
     * entry. Example with 3 entries: runs show 0, 1, 2, then the index is 3, which wraps to 0.
     */
    private int chatIndex = 0;
    private int actionbarIndex = 0;
    private int titleIndex = 0;
    private int bossbarIndex = 0;
    private int toastIndex = 0;

    @Override
    public void onEnable() {
        // Writes the bundled config only when no config file exists, and it does so before any
        // manager is constructed.
        saveDefaultConfig();

        // 1. Database Init & Managers
        this.databaseManager = new DatabaseManager(this);
        // The database is initialized before the other managers below are constructed.
        this.databaseManager.initialize();

        this.privateMessageManager = new PrivateMessageManager(this);
        this.ignoresManager = new IgnoresManager(this);
        this.messagesManager = new MessagesManager(this);
        this.configManager = new ConfigManager(this);
        this.chatColorManager = new ChatColorManager(this);
        this.nickColorManager = new NickColorManager(this);
        this.chatFormatManager = new ChatFormatManager(this);
        this.announcerManager = new AnnouncerManager(this);
        this.guiManager = new GuiManager(this);
        this.mentionManager = new MentionManager(this);
        // Unlike the other managers, this one is built without a reference to the plugin.
        this.socialSpyManager = new SocialSpyManager();
        this.chatFilterManager = new ChatFilterManager(this);
        this.staffChatManager = new StaffChatManager(this);
        this.chatInventoryManager = new ChatInventoryManager(this);
        this.countdownManager = new CountdownManager(this);
        this.afkManager = new AfkManager(this);
        this.chatGamesManager = new ChatGamesManager(this);

        // 1b. Register Reloadables for Hot Reload
        registerIfReloadable(privateMessageManager);
        registerIfReloadable(ignoresManager);
        registerIfReloadable(messagesManager);
        registerIfReloadable(configManager);
        registerIfReloadable(chatColorManager);
        registerIfReloadable(nickColorManager);
        registerIfReloadable(chatFormatManager);
        registerIfReloadable(announcerManager);
        registerIfReloadable(guiManager);
        registerIfReloadable(mentionManager);
        registerIfReloadable(socialSpyManager);
        registerIfReloadable(chatFilterManager);
        registerIfReloadable(staffChatManager);
        registerIfReloadable(chatInventoryManager);
        registerIfReloadable(afkManager);
        registerIfReloadable(chatGamesManager);

        // 2. PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (PlaceholderAPIHook.isAvailable()) {
                new V0idChatPlaceholderExpansion(this).register();
                getLogger().info("PlaceholderAPI integration successful.");
            }
        } else {
            getLogger().warning("PlaceholderAPI not found!");
        }

        // 3. LuckPerms
        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        if (provider != null) {
            this.luckPerms = provider.getProvider();
        }

        // 4. Listeners Registration
        if (VersionUtils.supportsAsyncChatEvent()) {
            getServer().getPluginManager().registerEvents(new ModernChatListener(this), this);
            getLogger().info("Using Modern Chat Listener (AsyncChatEvent)");
        } else {
            getServer().getPluginManager().registerEvents(new LegacyChatListener(this), this);
            getLogger().info("Using Legacy Chat Listener (AsyncPlayerChatEvent)");
        }

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatInventoryListener(this), this);
        getServer().getPluginManager().registerEvents(new PluginHiderListener(this), this);
        getServer().getPluginManager().registerEvents(new AntiTabListener(this), this); // Anti-Tab-Completion
        // Checked once at enable; reloadPlugin registers no listeners, so turning AFK on or off by
        // reload does not add or remove this listener.
        if (afkManager.isEnabled()) {
            getServer().getPluginManager().registerEvents(new AfkListener(this), this);
        }

        // 5. Commands Registration
        if (chatColorManager.isEnabled()) registerCommand("chatcolor", new ChatColorCommand(this));
        registerCommand("clearchat", new ClearChatCommand(this));
        registerCommand("ignore", new IgnoreCommand(this));
        registerCommand("msg", new MessageCommand(this));
        registerCommand("mutechat", new MuteChatCommand(this));
        if (nickColorManager.isEnabled()) registerCommand("nickcolor", new NickColorCommand(this));
        registerCommand("v0idchatreload", new ReloadCommand(this));
        registerCommand("reply", new ReplyCommand(this));
        registerCommand("togglepm", new TogglePMCommand(this));
        registerCommand("v0idchat", new CommandManager(this));
        registerCommand("socialspy", new SocialSpyCommand(this));
        registerCommand("staffchat", new StaffChatCommand(this));
        registerCommand("chatinvview", new ChatInvViewCommand(this));
        registerCommand("afk", new AfkCommand(this));
        if (chatGamesManager.isEnabled()) registerCommand("chatgames", new ChatGamesCommand(this));

        // 6. Schedulers
        loadTasks();

        printStartupBanner();

        // Updatechecker
        this.updateChecker = new UpdateChecker(this);
        // The update check runs last, after the banner has been printed.
        this.updateChecker.check();
    }

    /**
     * Accepts any object so every manager can be passed in the same way; an object that does not
     * implement Reloadable is skipped without a message.
     */
    private void registerIfReloadable(Object obj) {
        if (obj instanceof Reloadable) {
            reloadables.add((Reloadable) obj);
        }
    }

    /**
     * Lets other code join the reload cycle; an entry added here is reloaded after the managers
     * registered in onEnable, and adding the same object twice reloads it twice.
     */
    public void registerReloadable(Reloadable reloadable) {
        reloadables.add(reloadable);
    }

    /**
     * Reloads the config, then calls reload on each registered Reloadable in list order, then
     * rebuilds the announcer tasks. saveDefaultConfig afterwards only writes the bundled file if
     * it is missing, and it does not change what reloadConfig just loaded.
     */
    public void reloadPlugin() {
        reloadConfig();
        saveDefaultConfig();

        // Reload only registered Reloadables (Type-Safe)
        for (Reloadable reloadable : reloadables) {
            // Any exception thrown by a reload stops this loop, so the later reloadables and
            // loadTasks are skipped and the exception goes to the caller.
            reloadable.reload();
        }

        // Runs after the reload loop, so the announcer lists and delays are read after the
        // managers have reloaded.
        loadTasks();
        getLogger().info("Plugin reloaded successfully.");
    }

    /**
     * Prints the banner to the console with legacy section-sign colour codes, using the plugin
     * version and the server name.
     */
    private void printStartupBanner() {
        String version = getPluginMeta().getVersion();
        String serverType = getServer().getName();
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("  §7┌────────── §b✦ §7──────────┐   ");
        Bukkit.getConsoleSender().sendMessage("       §bv0idChat §fv" + version);
        Bukkit.getConsoleSender().sendMessage("      §fRunning on §3" + serverType);
        Bukkit.getConsoleSender().sendMessage("  §7└────────── §b✦ §7──────────┘   ");
        Bukkit.getConsoleSender().sendMessage("");
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled first, so no announcer or animation fires while the managers below
        // shut down.
        cancelAllTasks();
        
        // Alle Reply-Targets löschen
        if (privateMessageManager != null) {
            privateMessageManager.clearAllReplyTargets();
        }
        
        // Shut down managers
        if (chatInventoryManager != null) {
            chatInventoryManager.shutdown();
        }
        if (countdownManager != null) {
            countdownManager.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
        if (afkManager != null) {
            afkManager.shutdown();
        }
        if (chatGamesManager != null) {
            chatGamesManager.shutdown();
        }
        getLogger().info("v0idChat disabled.");
    }

    /**
     * getCommand returns null for a name that is not declared in the plugin descriptor; in that
     * case a warning is logged and the executor is dropped.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        if (getCommand(name) != null) {
            getCommand(name).setExecutor(executor);
            // An executor that also implements TabCompleter is set as the command's tab completer
            // as well.
            if (executor instanceof TabCompleter)
                getCommand(name).setTabCompleter((TabCompleter) executor);
        } else {
            getLogger().warning("Command not found: " + name);
        }
    }

    public boolean isChatMuted() { return isChatMuted; }
    /**
     * Flips the in-memory flag; calling it twice restores the previous state.
     */
    public void toggleChatMute() { isChatMuted = !isChatMuted; }
    /**
     * Reads the debug flag from the config on each call, so a reload turns debug output on or off
     * at once; the default is false.
     */
    public void debugLog(String message) { if (getConfig().getBoolean("debug", false)) getLogger().info("[DEBUG] " + message); }

    /**
     * Stops every announcer timer and both animations, and hides every tracked boss bar from all
     * players. The pending delayed hide tasks from the bossbar announcer are not cancelled; they
     * still run later on bars that are already hidden.
     */
    private void cancelAllTasks() {
        debugLog("Cancelling all announcer tasks...");
        if (chatTask != null) chatTask.cancel();
        if (actionbarTask != null) actionbarTask.cancel();
        if (titleTask != null) titleTask.cancel();
        if (bossbarTask != null) bossbarTask.cancel();
        if (toastTask != null) toastTask.cancel();
        // Hides each bar through the server, which removes it for all players, and then empties
        // the set.
        shownBossBars.forEach(Bukkit.getServer()::hideBossBar);
        shownBossBars.clear();
        cancelActiveActionbarAnimation();
        cancelActiveTitleAnimation();
    }

    /**
     * Cancels everything first, so repeated calls from onEnable and reloadPlugin never stack
     * duplicate timers. Each announcer lambda captures the list fetched here, so config changes
     * reach the announcers only through another call.
     */
    public void loadTasks() {
        cancelAllTasks();
        debugLog("Loading announcer tasks...");
        // Resetting the indexes makes each list start again from its first entry after a reload.
        chatIndex = 0;
        actionbarIndex = 0;
        titleIndex = 0;
        bossbarIndex = 0;
        toastIndex = 0;

        // 1. Chat Announcements
        List<List<String>> chatMessages = announcerManager.getChatMessages();
        // Each chat entry is a list of lines that are broadcast together as one announcement.
        startAnnouncer("Chat",
                announcerManager.isChatEnabled(),
                announcerManager.getChatDelay(),
                chatMessages,
                () -> {
                    // The wrap check comes before the read, so the index is always in range when
                    // get is called, as long as the list is not empty.
                    if (chatIndex >= chatMessages.size()) chatIndex = 0;
                    debugLog("Sending Chat message... Index: " + chatIndex);
                    List<String> messageList = chatMessages.get(chatIndex);
                    for (String line : messageList) {
                        // Each line has its own try, so a line that fails to parse or centre skips
                        // only itself and the remaining lines are still sent.
                        try {
                            // If the center tag appears anywhere in the line, every occurrence is
                            // removed and the rest goes through Utils.centerMessage before
                            // MiniMessage parsing.
                            if (line.contains("<center>")) {
                                String centeredMsg = Utils.centerMessage(line.replace("<center>", ""));
                                Bukkit.broadcast(mm.deserialize(centeredMsg));
                            } else {
                                Bukkit.broadcast(mm.deserialize(line));
                            }
                        } catch (Exception ex) {
                            debugLog("Error sending chat announcement: " + ex.getMessage());
                        }
                    }
                    // The index advances even when lines failed, so a broken entry is not retried
                    // on the next run.
                    chatIndex++;
                },
                task -> chatTask = task);

        // 2. Actionbar Announcements
        List<Map<String, Object>> actionbarMessages = announcerManager.getActionbarMessages();
        // Actionbar entries are maps; a missing key or a value of the wrong type falls back to a
        // default instead of failing.
        startAnnouncer("Actionbar",
                announcerManager.isActionbarEnabled(),
                announcerManager.getActionbarDelay(),
                actionbarMessages,
                () -> {
                    if (actionbarIndex >= actionbarMessages.size()) actionbarIndex = 0;
                    debugLog("Showing Actionbar... Index: " + actionbarIndex);
                    try {
                        Map<String, Object> entry = actionbarMessages.get(actionbarIndex);
                        Object textValue = entry.get("text");
                        // A missing text or one that is not a string becomes the empty string.
                        String text = (textValue instanceof String) ? (String) textValue : "";

                        Object animationValue = entry.get("animation");
                        // A missing animation means NONE, which sends the text once without
                        // frames.
                        String animStr = (animationValue instanceof String) ? (String) animationValue : "NONE";
                        TextAnimator.AnimationType animType = TextAnimator.parseType(animStr);

                        if (animType != TextAnimator.AnimationType.NONE) {
                            Object speedValue = entry.get("animation-speed");
                            // speed is the frame interval given to the timer (default 2), and
                            // duration (default 60) is the total budget that caps the frame count.
                            int speed = (speedValue instanceof Number) ? ((Number) speedValue).intValue() : 2;
                            Object durationValue = entry.get("duration");
                            int duration = (durationValue instanceof Number) ? ((Number) durationValue).intValue() : 60;
                            Object c1Value = entry.get("color-1");
                            String c1 = (c1Value instanceof String) ? (String) c1Value : null;
                            Object c2Value = entry.get("color-2");
                            String c2 = (c2Value instanceof String) ? (String) c2Value : null;

                            Object scrollWidthValue = entry.get("scroll-width");
                            int scrollWidth = (scrollWidthValue instanceof Number) ? ((Number) scrollWidthValue).intValue() : 0;

                            // Math.max guards against division by zero. Examples: duration 60,
                            // speed 2 gives 30 frames; speed 0 divides by 1, giving 60 frames.
                            int maxFrames = duration / Math.max(1, speed);
                            List<String> frames = TextAnimator.generateFrames(text, animType, c1, c2, maxFrames, scrollWidth);
                            playActionbarAnimation(frames, speed);
                        } else {
                            // A static entry first cancels any animation still running, so old
                            // frames cannot overwrite its text.
                            cancelActiveActionbarAnimation();
                            // Sending through the server reaches every online player at once.
                            Bukkit.getServer().sendActionBar(mm.deserialize(text));
                        }
                    } catch (Exception ex) {
                        debugLog("Error showing actionbar: " + ex.getMessage());
                    }
                    // The index advances whether the entry was shown or failed.
                    actionbarIndex++;
                },
                task -> actionbarTask = task);

        // 3. Title Announcements
        List<Map<?, ?>> titleMessages = announcerManager.getTitleMessages();
        // Title entries carry their timings in ticks, which are converted to milliseconds only
        // when a Title.Times is built.
        startAnnouncer("Title",
                announcerManager.isTitleEnabled(),
                announcerManager.getTitleDelay(),
                titleMessages,
                () -> {
                    if (titleIndex >= titleMessages.size()) titleIndex = 0;
                    debugLog("Showing Title... Index: " + titleIndex);
                    try {
                        Map<?, ?> entry = titleMessages.get(titleIndex);

                        Object titleValue = entry.get("title");
                        String titleText = (titleValue instanceof String) ? (String) titleValue : "";

                        Object subtitleValue = entry.get("subtitle");
                        String subtitleText = (subtitleValue instanceof String) ? (String) subtitleValue : "";

                        Object fadeInValue = entry.get("fade-in");
                        // Tick defaults are fade-in 10, stay 70 and fade-out 20; at 50 ms per
                        // tick, stay 70 is 3500 ms.
                        int fadeIn = (fadeInValue instanceof Number) ? ((Number) fadeInValue).intValue() : 10;

                        Object stayValue = entry.get("stay");
                        int stay = (stayValue instanceof Number) ? ((Number) stayValue).intValue() : 70;

                        Object fadeOutValue = entry.get("fade-out");
                        int fadeOut = (fadeOutValue instanceof Number) ? ((Number) fadeOutValue).intValue() : 20;

                        Object animationValue = entry.get("animation");
                        String animStr = (animationValue instanceof String) ? (String) animationValue : "NONE";
                        TextAnimator.AnimationType animType = TextAnimator.parseType(animStr);

                        if (animType != TextAnimator.AnimationType.NONE) {
                            Object speedValue = entry.get("animation-speed");
                            int speed = (speedValue instanceof Number) ? ((Number) speedValue).intValue() : 2;
                            Object c1Value = entry.get("color-1");
                            String c1 = (c1Value instanceof String) ? (String) c1Value : null;
                            Object c2Value = entry.get("color-2");
                            String c2 = (c2Value instanceof String) ? (String) c2Value : null;

                            Object scrollWidthValue = entry.get("scroll-width");
                            int scrollWidth = (scrollWidthValue instanceof Number) ? ((Number) scrollWidthValue).intValue() : 0;

                            Object targetValue = entry.get("animation-target");
                            // The target is upper-cased, so it is case-insensitive; any value
                            // other than SUBTITLE or BOTH behaves like TITLE.
                            String target = (targetValue instanceof String) ? ((String) targetValue).toUpperCase() : "TITLE";

                            // The stay time sets the frame budget. Example: stay 70, speed 2 gives
                            // 35 frames. fade-in is not used on the animated path.
                            int maxFrames = stay / Math.max(1, speed);
                            List<String> titleFrames, subFrames;

                            // The part that is not animated becomes a one-element list;
                            // playTitleAnimation repeats a list's last element once it runs out,
                            // so that text holds for the whole animation.
                            if (target.equals("SUBTITLE")) {
                                titleFrames = List.of(titleText);
                                subFrames = TextAnimator.generateFrames(subtitleText, animType, c1, c2, maxFrames, scrollWidth);
                            } else if (target.equals("BOTH")) {
                                titleFrames = TextAnimator.generateFrames(titleText, animType, c1, c2, maxFrames, scrollWidth);
                                subFrames = TextAnimator.generateFrames(subtitleText, animType, c1, c2, maxFrames, scrollWidth);
                            } else {
                                titleFrames = TextAnimator.generateFrames(titleText, animType, c1, c2, maxFrames, scrollWidth);
                                subFrames = List.of(subtitleText);
                            }
                            // Only fade-out and speed are passed on; frame timings are built
                            // inside playTitleAnimation.
                            playTitleAnimation(titleFrames, subFrames, fadeOut, speed);
                        } else {
                            cancelActiveTitleAnimation();
                            // Ticks become milliseconds at 50 ms each; the defaults give 500 ms,
                            // 3500 ms and 1000 ms.
                            Title.Times times = Title.Times.times(
                                    Duration.ofMillis(fadeIn * 50L),
                                    Duration.ofMillis(stay * 50L),
                                    Duration.ofMillis(fadeOut * 50L)
                            );
                            Title title = Title.title(mm.deserialize(titleText), mm.deserialize(subtitleText), times);
                            Bukkit.getServer().showTitle(title);
                        }
                    } catch (Exception ex) {
                        debugLog("Error showing title: " + ex.getMessage());
                    }
                    titleIndex++;
                },
                task -> titleTask = task);

        // 4. Bossbar Announcements
        List<Map<?, ?>> bossbarMessages = announcerManager.getBossbarMessages();
        // Each bossbar run creates a new bar, so when the announcer delay is shorter than the
        // bar's duration, bars from consecutive runs are shown at the same time.
        startAnnouncer("Bossbar",
                announcerManager.isBossbarEnabled(),
                announcerManager.getBossbarDelay(),
                bossbarMessages,
                () -> {
                    if (bossbarIndex >= bossbarMessages.size()) bossbarIndex = 0;
                    debugLog("Showing Bossbar... Index: " + bossbarIndex);
                    try {
                        Map<?, ?> entry = bossbarMessages.get(bossbarIndex);
                        // Defaults: empty text, WHITE colour, PROGRESS overlay, duration 100 and
                        // direction NONE; the direction is upper-cased.
                        String text = (entry.get("text") instanceof String) ? (String) entry.get("text") : "";
                        String colorName = (entry.get("color") instanceof String) ? (String) entry.get("color") : "WHITE";
                        String overlayName = (entry.get("overlay") instanceof String) ? (String) entry.get("overlay") : "PROGRESS";
                        // duration is multiplied by 20 wherever it is used, so it counts seconds
                        // of 20 ticks; the default 100 gives 2000 ticks.
                        int duration = (entry.get("duration") instanceof Number) ? ((Number) entry.get("duration")).intValue() : 100;
                        String progressDirection = (entry.get("progress-direction") instanceof String) ? ((String) entry.get("progress-direction")).toUpperCase() : "NONE";

                        // valueOf throws for an unknown colour or overlay name; the outer catch
                        // then logs it, no bar is shown, and the index still advances.
                        BossBar.Color color = BossBar.Color.valueOf(colorName.toUpperCase());
                        BossBar.Overlay overlay = BossBar.Overlay.valueOf(overlayName.toUpperCase());

                        // If FILL, start at 0.0, otherwise start at 1.0 (Full)
                        float initialProgress = 1.0f;
                        // Only FILL starts the bar empty; DRAIN, NONE and any other value start it
                        // full.
                        if (progressDirection.equals("FILL")) {
                            initialProgress = 0.0f;
                        }

                        BossBar bar = BossBar.bossBar(
                                mm.deserialize(text),
                                initialProgress,
                                color,
                                overlay
                        );
                        Bukkit.getServer().showBossBar(bar);
                        // The bar is tracked so cancelAllTasks can hide it before its own hide
                        // task runs.
                        shownBossBars.add(bar);

                        // Schedule the progress updates
                        SchedulerUtils.TaskWrapper[] animationTask = new SchedulerUtils.TaskWrapper[]{null};
                        
                        // NONE leaves the progress fixed at its start value and schedules no
                        // timer. The one-element array lets the later hide lambda read a task
                        // created after that lambda's captures.
                        if (!progressDirection.equals("NONE")) {
                            // Example: duration 10 gives 200 ticks, 100 steps of 2 ticks, and a
                            // step of 0.01; DRAIN then moves 1.0, 0.99, 0.98 down to 0.0.
                            long totalTicks = duration * 20L;
                            long updateInterval = 2; // Update every 2 ticks
                            // With duration 0, totalSteps is 0 and the float step is infinite, but
                            // the step guard below returns before any progress is set.
                            int totalSteps = (int) (totalTicks / updateInterval);
                            float progressStep = 1.0f / totalSteps;
                            final boolean isDrain = progressDirection.equals("DRAIN");

                            // A one-element array holds the mutable step counter, because a lambda
                            // may only capture effectively final variables.
                            int[] currentStep = new int[]{0};
                            
                            animationTask[0] = SchedulerUtils.runTimer(this, () -> {
                                currentStep[0]++;
                                // After the last step the timer keeps firing without effect until
                                // the hide task cancels it.
                                if (currentStep[0] > totalSteps) {
                                    return; 
                                }

                                float newProgress;
                                if (isDrain) {
                                    newProgress = 1.0f - (progressStep * currentStep[0]);
                                } else { // FILL
                                    newProgress = progressStep * currentStep[0];
                                }
                                
                                // Clamp between 0 and 1
                                bar.progress(Math.max(0.0f, Math.min(1.0f, newProgress)));
                                
                            }, updateInterval, updateInterval);
                        }

                        // After duration seconds this hides the bar, drops it from the tracked set
                        // and stops its progress timer; removing a bar that cancelAllTasks has
                        // already cleared does nothing.
                        SchedulerUtils.runLater(this, () -> {
                            Bukkit.getServer().hideBossBar(bar);
                            shownBossBars.remove(bar);
                            if (animationTask[0] != null) {
                                animationTask[0].cancel();
                            }
                        }, duration * 20L);

                    } catch (Exception ex) {
                        debugLog("Error showing bossbar: " + ex.getMessage());
                    }
                    bossbarIndex++;
                },
                task -> bossbarTask = task);

        // 5. Toast Announcements
        List<Map<?, ?>> toastMessages = announcerManager.getToastMessages();
        // Toast entries default to an empty title and description, a DIAMOND icon and a GOAL
        // frame.
        startAnnouncer("Toast",
                announcerManager.isToastEnabled(),
                announcerManager.getToastDelay(),
                toastMessages,
                () -> {
                    if (toastIndex >= toastMessages.size()) toastIndex = 0;
                    debugLog("Showing Toast... Index: " + toastIndex);
                    try {
                        Map<?, ?> entry = toastMessages.get(toastIndex);
                        String title = (entry.get("title") instanceof String) ? (String) entry.get("title") : "";
                        String description = (entry.get("description") instanceof String) ? (String) entry.get("description") : "";
                        String iconName = (entry.get("icon") instanceof String) ? (String) entry.get("icon") : "DIAMOND";
                        String frame = (entry.get("frame") instanceof String) ? (String) entry.get("frame") : "GOAL";

                        // Resolve material
                        Material icon;
                        // An unknown icon name falls back to DIAMOND instead of skipping the
                        // entry.
                        try {
                            icon = Material.valueOf(iconName.toUpperCase());
                        } catch (IllegalArgumentException e) {
                            icon = Material.DIAMOND;
                        }

                        // Show the toast to every online player
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            // The toast is shown once for each player online at the time of this
                            // run; the frame is passed on as its raw string.
                            ToastUtils.showToast(this, p, icon, title, description, frame);
                        }
                    } catch (Exception ex) {
                        debugLog("Error showing toast: " + ex.getMessage());
                    }
                    // The index advances even if showing the toast threw.
                    toastIndex++;
                },
                task -> toastTask = task);
    }

    // ── Actionbar animation helpers ──────────────────────────────────────────

    /**
     * Plays a frame-based actionbar animation cycling through all frames then stopping.
     */
    private void playActionbarAnimation(List<String> frames, int speed) {
        // Any previous actionbar animation is cancelled first, so two frame sequences never
        // interleave.
        cancelActiveActionbarAnimation();
        int[] index = {0};
        // The initial delay of 0 shows the first frame at once, and each later frame follows one
        // speed interval after the previous one.
        activeActionbarAnimation = SchedulerUtils.runTimer(this, () -> {
            // The run after the last frame cancels the timer; an empty frame list cancels it on
            // the first run.
            if (index[0] >= frames.size()) {
                cancelActiveActionbarAnimation();
                return;
            }
            try {
                // A frame that fails to parse is logged and skipped, and the index still advances
                // past it.
                Bukkit.getServer().sendActionBar(mm.deserialize(frames.get(index[0])));
            } catch (Exception e) {
                debugLog("Actionbar animation frame error: " + e.getMessage());
            }
            index[0]++;
        }, 0L, speed);
    }

    private void cancelActiveActionbarAnimation() {
        if (activeActionbarAnimation != null) {
            activeActionbarAnimation.cancel();
            activeActionbarAnimation = null;
        }
    }

    // ── Title animation helpers ───────────────────────────────────────────────

    /**
     * Plays a frame-based title/subtitle animation.
     * Non-last frames stay for speed+1 ticks; the last frame stays for 3 seconds and then fades out.
     */
    private void playTitleAnimation(List<String> titleFrames, List<String> subtitleFrames,
                                    int fadeOut, int speed) {
        // Cancels any running title animation before starting, so only one title sequence plays at
        // a time.
        cancelActiveTitleAnimation();
        int[] index = {0};
        // The longer list sets the length. Example: 1 title frame and 12 subtitle frames give 12
        // runs, with the title frame repeated in each.
        int maxFrames = Math.max(titleFrames.size(), subtitleFrames.size());
        activeTitleAnimation = SchedulerUtils.runTimer(this, () -> {
            if (index[0] >= maxFrames) {
                cancelActiveTitleAnimation();
                return;
            }
            try {
                String t = index[0] < titleFrames.size() ? titleFrames.get(index[0])
                        : titleFrames.get(titleFrames.size() - 1);
                String s = index[0] < subtitleFrames.size() ? subtitleFrames.get(index[0])
                        : subtitleFrames.get(subtitleFrames.size() - 1);
                // Example with speed 2: non-last frames stay 150 ms, just over the 100 ms timer
                // gap, so the next frame replaces them without a blank flash.
                boolean isLast = (index[0] == maxFrames - 1);
                // Non-last frames: stay one tick longer than the frame interval so the next frame replaces them.
                // Last frame: stay for 3 seconds, then use the configured fade-out.
                Title.Times times = isLast
                        ? Title.Times.times(Duration.ZERO, Duration.ofMillis(3000), Duration.ofMillis((long) fadeOut * 50))
                        : Title.Times.times(Duration.ZERO, Duration.ofMillis((long)(speed + 1) * 50), Duration.ZERO);
                Bukkit.getServer().showTitle(Title.title(mm.deserialize(t), mm.deserialize(s), times));
            } catch (Exception e) {
                debugLog("Title animation frame error: " + e.getMessage());
            }
            index[0]++;
        }, 0L, speed);
    }

    /**
     * Resetting the field to null makes later cancel calls do nothing until a new animation
     * starts.
     */
    private void cancelActiveTitleAnimation() {
        if (activeTitleAnimation != null) {
            activeTitleAnimation.cancel();
            activeTitleAnimation = null;
        }
    }

    /**
     * Returns the manager created and initialized at the start of onEnable.
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public PrivateMessageManager getPrivateMessageManager() { return privateMessageManager; }
    public IgnoresManager getIgnoresManager() { return ignoresManager; }
    public MessagesManager getMessagesManager() { return messagesManager; }
    public ConfigManager getConfigManager() { return configManager; }
    public ChatColorManager getChatColorManager() { return chatColorManager; }
    public NickColorManager getNickColorManager() { return nickColorManager; }
    public ChatFormatManager getChatFormatManager() { return chatFormatManager; }
    public AnnouncerManager getAnnouncerManager() { return announcerManager; }
    public GuiManager getGuiManager() { return guiManager; }
    public MentionManager getMentionManager() { return mentionManager; }
    public SocialSpyManager getSocialSpyManager() { return socialSpyManager; }
    public ChatFilterManager getChatFilterManager() { return chatFilterManager; }
    public StaffChatManager getStaffChatManager() { return staffChatManager; }
    public ChatInventoryManager getChatInventoryManager() { return chatInventoryManager; }
    public CountdownManager getCountdownManager() { return countdownManager; }
    public AfkManager getAfkManager() { return afkManager; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }

    public ChatGamesManager getChatGamesManager() {
        return chatGamesManager;
    }

    /**
     * Startet einen Announcer, falls dieser aktiviert und Nachrichten vorhanden sind.
     */
    private void startAnnouncer(String name, boolean enabled, long delay, Collection<?> messages, Runnable runnable, Consumer<SchedulerUtils.TaskWrapper> taskSetter) {
        // The delay is both the initial delay and the period, so the first announcement comes one
        // full delay after start. The setter runs only when the task starts; otherwise the field
        // keeps its previous value.
        if (enabled) {
            debugLog("Starting " + name + " task. Duration (Tick): " + delay);
            if (messages != null && !messages.isEmpty()) {
                taskSetter.accept(SchedulerUtils.runTimer(this, runnable, delay, delay));
            }
        }
    }

    /**
     * Null when LuckPerms was not registered at enable time.
     */
    public LuckPerms getLuckPerms() {
        return luckPerms;
    }
}

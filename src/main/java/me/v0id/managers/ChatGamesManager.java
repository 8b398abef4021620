/*
 * Runs timed chat mini-games. A repeating task started in reload picks a random enabled game type,
 * broadcasts a puzzle from chatgames.yml and stores the expected answer, and checkAnswer compares
 * chat messages against that answer. The first correct answer ends the round: it announces the
 * winner and their time, plays sounds, hands out command and item rewards and records the win
 * asynchronously. If nobody answers in time, a timeout task ends the round and reveals the answer.
 * The fields gameActive, currentAnswer, currentGameType and gameStartTime carry one round's state
 * between the start, answer and timeout paths, and the constructor calls reload so settings are
 * loaded before the first round.
 */
package me.v0id.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import me.v0id.V0idChat;
import me.v0id.utils.Reloadable;
import me.v0id.utils.SchedulerUtils;
import me.v0id.utils.Utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manages chat mini-games.
 * Features: 6 game types, configurable rewards/sounds, DB win tracking.
 */
public class ChatGamesManager implements Reloadable {

    private final V0idChat plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    private File configFile;
    private FileConfiguration config;

    private boolean enabled;
    private int interval;
    private int timeout;
    private boolean caseSensitive;
    private int minPlayers;
    private List<String> words;
    /**
     * Only keys under "types" whose value is true become candidates in getEnabledTypesList, so a
     * game type absent from the config is never chosen.
     */
    private final Map<String, Boolean> enabledTypes = new HashMap<>();

    // Global rewards (fallback)
    private List<String> globalRewardCommands;
    private List<String> globalRewardItems;

    // Per-game rewards
    private final Map<String, List<String>> gameRewardCommands = new HashMap<>();
    /**
     * Keyed by game type and filled only from the "game-rewards" section. The presence of a key,
     * not its content, decides whether the global lists are bypassed.
     */
    private final Map<String, List<String>> gameRewardItems = new HashMap<>();

    // Math settings
    private int mathMin, mathMax;
    private List<String> mathOps;

    // Trivia entries, each with "question" and "answer" keys
    private final List<Map<String, String>> triviaQuestions = new ArrayList<>();

    private SoundData startSound;
    private SoundData winWinnerSound;
    private SoundData winOthersSound;
    private SoundData endSound;

    /**
     * These four fields describe the single running round; they are volatile so that writes in
     * beginGame are seen by checkAnswer and by the timeout task.
     */
    private volatile boolean gameActive;
    private volatile String currentAnswer;
    private volatile String currentGameType;
    private volatile long gameStartTime;

    private SchedulerUtils.TaskWrapper intervalTask;
    private SchedulerUtils.TaskWrapper timeoutTask;

    /**
     * Players in this set get no broadcasts and no sounds; it is a concurrent set because toggle
     * and the broadcast loops can touch it independently.
     */
    private final Set<UUID> toggledOff = ConcurrentHashMap.newKeySet();

    public ChatGamesManager(V0idChat plugin) {
        this.plugin = plugin;
        this.words = new ArrayList<>();
        this.globalRewardCommands = new ArrayList<>();
        this.globalRewardItems = new ArrayList<>();
        this.mathOps = new ArrayList<>();
        reload();
    }

    @Override
    public void reload() {
        // Cancels the interval and timeout tasks first, so a reload never leaves a second timer
        // running beside the new one.
        shutdown();

        configFile = new File(plugin.getDataFolder(), "chatgames.yml");
        // Copies the bundled chatgames.yml on first run; if the jar has no such resource, an empty
        // file is created instead and every setting falls back to its default.
        if (!configFile.exists()) {
            try { plugin.saveResource("chatgames.yml", false); } catch (IllegalArgumentException e) {
                try { configFile.createNewFile(); } catch (Exception ex) { }
            }
        }
        config = YamlConfiguration.loadConfiguration(configFile);

        // Both switches must be true: the module flag in the main config and the "enabled" flag in
        // chatgames.yml.
        enabled = plugin.getConfig().getBoolean("modules.chat-games", true)
                && config.getBoolean("enabled", true);
        interval = config.getInt("interval", 300);
        timeout = config.getInt("timeout", 30);
        caseSensitive = config.getBoolean("case-sensitive", false);
        minPlayers = config.getInt("min-players", 2);

        startSound = parseSoundData(config.getString("sounds.start"));
        winWinnerSound = parseSoundData(config.getString("sounds.win.winner"));
        winOthersSound = parseSoundData(config.getString("sounds.win.others"));
        endSound = parseSoundData(config.getString("sounds.end"));

        globalRewardCommands = config.getStringList("rewards.commands");
        globalRewardItems = config.getStringList("rewards.items");

        // Per-game rewards
        gameRewardCommands.clear();
        gameRewardItems.clear();
        ConfigurationSection gameRewardsSection = config.getConfigurationSection("game-rewards");
        if (gameRewardsSection != null) {
            for (String gameType : gameRewardsSection.getKeys(false)) {
                // Both lists are stored for every listed game even if one is missing
                // (getStringList gives an empty list then). A game with only commands configured
                // therefore gets no items rather than the global items.
                gameRewardCommands.put(gameType, gameRewardsSection.getStringList(gameType + ".commands"));
                gameRewardItems.put(gameType, gameRewardsSection.getStringList(gameType + ".items"));
            }
        }

        enabledTypes.clear();
        ConfigurationSection typesSection = config.getConfigurationSection("types");
        if (typesSection != null) {
            for (String key : typesSection.getKeys(false)) {
                enabledTypes.put(key, typesSection.getBoolean(key, true));
            }
        }

        words = config.getStringList("words");

        mathMin = config.getInt("math.min-number", 1);
        mathMax = config.getInt("math.max-number", 100);
        mathOps = config.getStringList("math.operations");
        // Falls back to addition, subtraction and multiplication when no operations are
        // configured.
        if (mathOps.isEmpty()) {
            mathOps.addAll(List.of("+", "-", "*"));
        }

        triviaQuestions.clear();
        for (Map<?, ?> entry : config.getMapList("trivia")) {
            Map<String, String> qa = new HashMap<>();
            // String.valueOf turns non-text YAML values into text, so a numeric answer such as 42
            // is matched as "42".
            qa.put("question", String.valueOf(entry.get("question")));
            qa.put("answer", String.valueOf(entry.get("answer")));
            triviaQuestions.add(qa);
        }

        // Scheduling needs the module enabled and at least one type set to true. Seconds become
        // ticks at 20 per second, so the default 300 gives a 6000-tick delay and period.
        if (enabled && !getEnabledTypesList().isEmpty()) {
            long ticks = interval * 20L;
            intervalTask = SchedulerUtils.runTimer(plugin, this::startRandomGame, ticks, ticks);
            plugin.debugLog("ChatGames started. Interval: " + interval + "s");
        }
    }

    private List<String> getEnabledTypesList() {
        List<String> types = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : enabledTypes.entrySet()) {
            if (entry.getValue()) types.add(entry.getKey());
        }
        return types;
    }

    public boolean isEnabled() { return enabled; }
    public boolean isGameActive() { return gameActive; }
    public boolean isToggledOff(UUID uuid) { return toggledOff.contains(uuid); }

    /**
     * Returns true when the player is switched back on and false when they are switched off.
     */
    public boolean toggle(UUID uuid) {
        if (toggledOff.contains(uuid)) {
            toggledOff.remove(uuid);
            return true;
        } else {
            toggledOff.add(uuid);
            return false;
        }
    }

    public void startRandomGame() {
        // Skips a tick while a round is running or when fewer than min-players are online; the
        // timer simply tries again on its next run.
        if (gameActive) return;
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        if (onlinePlayers < minPlayers) return;

        List<String> types = getEnabledTypesList();
        if (types.isEmpty()) return;

        String type = types.get(ThreadLocalRandom.current().nextInt(types.size()));
        // A type key outside these six names starts nothing. A word game with an empty word list
        // also returns before beginGame, so gameActive stays false and no timeout is scheduled.
        switch (type) {
            case "unscramble" -> startUnscramble();
            case "type-it" -> startTypeIt();
            case "math" -> startMath();
            case "trivia" -> startTrivia();
            case "fill-in" -> startFillIn();
            case "reverse" -> startReverse();
        }
    }

    private void startUnscramble() {
        if (words.isEmpty()) return;
        String word = pickWord();
        String scrambled = scrambleWord(word);
        // Reshuffles up to ten more times while the result still equals the word ignoring case. A
        // one-letter word or a word of identical letters exits after the tenth try and is shown
        // unchanged.
        int attempts = 0;
        while (scrambled.equalsIgnoreCase(word) && attempts++ < 10) scrambled = scrambleWord(word);

        beginGame("unscramble", word);
        broadcastMessage("messages.unscramble.start", "%word%", scrambled);
    }

    private void startTypeIt() {
        if (words.isEmpty()) return;
        String word = pickWord();
        beginGame("type-it", word);
        broadcastMessage("messages.type-it.start", "%word%", word);
    }

    private void startMath() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Both operands are drawn from min to max inclusive; math.min-number must not exceed
        // math.max-number, otherwise nextInt throws.
        int a = r.nextInt(mathMin, mathMax + 1);
        int b = r.nextInt(mathMin, mathMax + 1);
        String op = mathOps.get(r.nextInt(mathOps.size()));

        int answer = switch (op) {
            case "-" -> a - b;
            // For multiplication the second operand is redrawn from 1 to 12 so products stay
            // small, e.g. a=37 gives 37 * 7 = 259. The redrawn b is also what appears in the
            // question.
            case "*" -> { b = r.nextInt(1, 13); yield a * b; }
            default -> a + b;
        };

        // Subtraction can yield a negative answer, e.g. 12 - 40 = ?, whose answer is "-28".
        String question = a + " " + op + " " + b + " = ?";
        beginGame("math", String.valueOf(answer));
        broadcastMessage("messages.math.start", "%question%", question);
    }

    private void startTrivia() {
        if (triviaQuestions.isEmpty()) return;
        Map<String, String> qa = triviaQuestions.get(ThreadLocalRandom.current().nextInt(triviaQuestions.size()));
        beginGame("trivia", qa.get("answer"));
        broadcastMessage("messages.trivia.start", "%question%", qa.get("question"));
    }

    private void startFillIn() {
        if (words.isEmpty()) return;
        String word = pickWord();
        beginGame("fill-in", word);
        broadcastMessage("messages.fill-in.start", "%word%", createBlanks(word));
    }

    private void startReverse() {
        if (words.isEmpty()) return;
        String word = pickWord();
        beginGame("reverse", word);
        broadcastMessage("messages.reverse.start", "%word%", new StringBuilder(word).reverse().toString());
    }

    /**
     * State is set before the start sound and the timeout are scheduled, and the caller broadcasts
     * the puzzle afterwards, so an answer arriving right after the broadcast already finds the
     * round active.
     */
    private void beginGame(String type, String answer) {
        currentGameType = type;
        currentAnswer = answer;
        gameActive = true;
        gameStartTime = System.currentTimeMillis();
        playSound(startSound, null);
        startTimeout();
    }

    /**
     * Synchronized together with the timeout task's block, so only one of them can clear
     * gameActive for a round.
     */
    public synchronized boolean checkAnswer(Player player, String message) {
        if (!gameActive || currentAnswer == null) return false;

        // Both sides are trimmed, so leading or trailing spaces in chat or in the configured
        // answer never cause a miss.
        boolean correct = caseSensitive
                ? message.trim().equals(currentAnswer.trim())
                : message.trim().equalsIgnoreCase(currentAnswer.trim());

        if (correct) {
            gameActive = false;
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }

            // Milliseconds become seconds with one decimal, e.g. 4230 ms becomes "4.2".
            double elapsed = (System.currentTimeMillis() - gameStartTime) / 1000.0;
            String timeStr = String.format("%.1f", elapsed);

            // The winner message is looked up under the current type, e.g. messages.math.winner.
            broadcastMessage("messages." + currentGameType + ".winner",
                    "%player%", player.getName(),
                    "%answer%", currentAnswer,
                    "%time%", timeStr);

            playSound(winWinnerSound, player);
            playSoundToOthers(winOthersSound, player);
            giveRewards(player, currentGameType);

            // Log to database async
            final String gameType = currentGameType;
            // The game type is copied into a local first because currentGameType is overwritten by
            // the next round. The database write runs on CompletableFuture's default pool, off the
            // calling thread.
            CompletableFuture.runAsync(() ->
                    plugin.getDatabaseManager().recordChatGameWin(
                            player.getUniqueId(), player.getName(), gameType, elapsed));

            return true;
        }
        return false;
    }

    private void startTimeout() {
        // The delay is timeout seconds in ticks, so the default 30 gives 600 ticks.
        timeoutTask = SchedulerUtils.runLater(plugin, () -> {
            // Does nothing if someone already answered. The win path also cancels this task, and
            // both hold this manager's lock, so an answer and the timeout never both end a game.
            synchronized (this) {
                if (gameActive) {
                    gameActive = false;
                    broadcastMessage("messages." + currentGameType + ".expired",
                            "%answer%", currentAnswer,
                            "%timeout%", String.valueOf(timeout));
                    playSound(endSound, null);
                }
            }
        }, timeout * 20L);
    }

    /**
     * Each line of the list at configPath is sent as its own message. Replacements are given as
     * placeholder/value pairs, and a trailing unpaired entry is ignored.
     */
    private void broadcastMessage(String configPath, String... replacements) {
        List<String> messages = config.getStringList(configPath);
        for (String msg : messages) {
            for (int i = 0; i < replacements.length; i += 2) {
                if (i + 1 < replacements.length) {
                    msg = msg.replace(replacements[i], replacements[i + 1]);
                }
            }
            // Runs after the caller's replacements, so the winner path's elapsed %time% wins.
            // Other messages get the timeout in seconds.
            msg = msg.replace("%time%", String.valueOf(timeout));
            // Center tags are expanded before MiniMessage parsing so they operate on the raw
            // tagged text.
            msg = Utils.processCenterTag(msg);
            Component component = mm.deserialize(msg);
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!toggledOff.contains(p.getUniqueId())) {
                    p.sendMessage(component);
                }
            }
        }
    }

    /**
     * A null target plays the sound to every online player not toggled off; a given target hears
     * it only if they have not toggled off.
     */
    private void playSound(SoundData data, Player target) {
        if (data == null || data.sound == null) return;
        if (target != null) {
            if (!toggledOff.contains(target.getUniqueId())) {
                target.playSound(target.getLocation(), data.sound, data.volume, data.pitch);
            }
        } else {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!toggledOff.contains(p.getUniqueId())) {
                    p.playSound(p.getLocation(), data.sound, data.volume, data.pitch);
                }
            }
        }
    }

    /**
     * Everyone except the winner hears this, skipping toggled-off players.
     */
    private void playSoundToOthers(SoundData data, Player exclude) {
        if (data == null || data.sound == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.equals(exclude) && !toggledOff.contains(p.getUniqueId())) {
                p.playSound(p.getLocation(), data.sound, data.volume, data.pitch);
            }
        }
    }

    /**
     * Gives per-game-type rewards if configured, otherwise falls back to global rewards.
     */
    private void giveRewards(Player player, String gameType) {
        // Check for per-game rewards first, then global
        List<String> commands = gameRewardCommands.containsKey(gameType)
                ? gameRewardCommands.get(gameType) : globalRewardCommands;
        List<String> items = gameRewardItems.containsKey(gameType)
                ? gameRewardItems.get(gameType) : globalRewardItems;

        for (String reward : commands) {
            // Commands run as the console on a scheduled task, with %player% replaced by the
            // winner's name.
            String cmd = reward.replace("%player%", player.getName());
            SchedulerUtils.runTask(plugin, () ->
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
        }

        for (String itemStr : items) {
            try {
                // Item entries read "material:amount", e.g. "diamond:3" gives three DIAMOND; a
                // missing amount means one. A bad material or number logs a warning and skips only
                // that entry.
                String[] parts = itemStr.split(":");
                Material material = Material.valueOf(parts[0].toUpperCase());
                int amount = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                ItemStack item = new ItemStack(material, amount);
                SchedulerUtils.runTask(plugin, () -> {
                    // Items that do not fit in the inventory are dropped at the player's feet.
                    var leftover = player.getInventory().addItem(item);
                    leftover.values().forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
                });
            } catch (Exception e) {
                plugin.getLogger().warning("[ChatGames] Invalid item reward: " + itemStr);
            }
        }
    }

    private String pickWord() {
        return words.get(ThreadLocalRandom.current().nextInt(words.size()));
    }

    /**
     * Fisher–Yates shuffle: each position from the end swaps with a random index at or below it,
     * giving every ordering equal chance.
     */
    private String scrambleWord(String word) {
        char[] chars = word.toCharArray();
        for (int i = chars.length - 1; i > 0; i--) {
            int j = ThreadLocalRandom.current().nextInt(i + 1);
            char tmp = chars[i];
            chars[i] = chars[j];
            chars[j] = tmp;
        }
        return new String(chars);
    }

    private String createBlanks(String word) {
        char[] chars = word.toCharArray();
        // Half the characters, rounded down, are blanked, with at least one; spaces are never
        // blanked. For example, "apple" (5 letters) gets 2 underscores such as "a_pl_". For "ice
        // cream" (9 characters), 4 of its 8 letters are blanked.
        int blanks = Math.max(1, chars.length / 2);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != ' ') indices.add(i);
        }
        Collections.shuffle(indices);
        for (int i = 0; i < Math.min(blanks, indices.size()); i++) {
            chars[indices.get(i)] = '_';
        }
        return new String(chars);
    }

    /**
     * Reads "NAME|volume|pitch", e.g. "ENTITY_PLAYER_LEVELUP|1.0|2.0"; missing volume or pitch
     * default to 1.0. Empty, missing or unparsable values yield null, which playSound treats as
     * silence.
     */
    private SoundData parseSoundData(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            String[] parts = raw.split("\\|");
            Sound sound = Sound.valueOf(parts[0].toUpperCase());
            float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1.0f;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1.0f;
            return new SoundData(sound, volume, pitch);
        } catch (Exception e) {
            plugin.getLogger().warning("[ChatGames] Invalid sound: " + raw);
            return null;
        }
    }

    /**
     * Clears the active flag and cancels both tasks; reload calls this before rereading settings.
     */
    public void shutdown() {
        gameActive = false;
        if (intervalTask != null) { intervalTask.cancel(); intervalTask = null; }
        if (timeoutTask != null) { timeoutTask.cancel(); timeoutTask = null; }
    }

    /**
     * Parsed sound setting holding the sound with its volume and pitch.
     */
    private record SoundData(Sound sound, float volume, float pitch) {}
}

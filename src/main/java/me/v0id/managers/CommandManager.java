/*
 * Handles the /v0idchat command and its tab completion: "reload" reloads the plugin config and
 * messages, and "send" broadcasts a chat line, action bar, title, boss bar or toast to every
 * online player. onCommand dispatches on the first argument and then, under "send", on the
 * lowercased second argument. Each branch checks its argument count and falls back to a usage
 * message from MessageUtils. onTabComplete suggests words for the same argument positions that
 * onCommand reads. The plugin reference is shared by both paths: it is used to reload the config
 * and to schedule boss bar removal.
 */
package me.v0id.managers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.v0id.V0idChat;
import me.v0id.utils.MessageUtils;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandManager implements CommandExecutor, TabCompleter {

    /**
     * Used both for reloadConfig and as the owner of the delayed boss bar removal task.
     */
    private final V0idChat plugin;

    public CommandManager(V0idChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no arguments the sender gets the top-level usage listing both subcommands, and true
        // is returned so Bukkit does not print its own usage.
        if (args.length == 0) {
            MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("usage").replace("%usage%", "/v0idchat <reload|send>"));
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // Only players are checked against the permission, so the console and other non-player
            // senders always pass.
            if (sender instanceof Player && !sender.hasPermission("v0idchat.admin")) {
                MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("no-permission"));
                return true;
            }

            // Elapsed wall-clock milliseconds cover both the config reload and the message reload,
            // and the total is substituted into %time% of the reload-success message.
            long start = System.currentTimeMillis();
            plugin.reloadConfig();
            MessageUtils.reloadMessages();
            long time = System.currentTimeMillis() - start;

            MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("reload-success").replace("%time%", String.valueOf(time)));
            return true;
        }

        if (args[0].equalsIgnoreCase("send")) {
            if (sender instanceof Player && !sender.hasPermission("v0idchat.admin")) {
                MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("no-permission"));
                return true;
            }

            if (args.length < 2) {
                MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("usage").replace("%usage%", "/v0idchat send <type> [args]"));
                return true;
            }

            // Lowercasing makes the broadcast type case-insensitive, so "Title" and "TITLE" both
            // reach the title case.
            String type = args[1].toLowerCase();
            
            switch (type) {
                case "chat":
                    if (args.length < 3) {
                        MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("usage").replace("%usage%", "/v0idchat send chat <message>"));
                        return true;
                    }
                    // Every argument from the third one on is joined with single spaces, so "send
                    // chat Hello there" broadcasts "Hello there". The console is not among the
                    // online players, so a console sender only gets the confirmation below.
                    String chatMsg = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        MessageUtils.send(p, chatMsg);
                    }
                    MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("broadcast-chat"));
                    break;

                case "actionbar":
                    if (args.length < 3) {
                        MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("usage").replace("%usage%", "/v0idchat send actionbar <message>"));
                        return true;
                    }
                    String abMsg = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                    // The text is parsed once and the same component is reused for every player.
                    Component abComp = MessageUtils.parse(abMsg);
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.sendActionBar(abComp);
                    }
                    MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("broadcast-actionbar"));
                    break;

                case "title":
                    if (args.length < 3) {
                        MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("usage").replace("%usage%", "/v0idchat send title <title> [subtitle]"));
                        return true;
                    }
                    // The title must be one argument, so underscores stand in for spaces, while
                    // the subtitle takes all remaining arguments. For example, "send title
                    // Big_News hello all" shows "Big News" over "hello all", and with no fourth
                    // argument the subtitle is parsed from an empty string.
                    String titleText = args[2].replace("_", " ");
                    String subtitleText = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "";
                    
                    // The title fades in over 0.5 s, stays for 3 s and fades out over 1 s.
                    Title title = Title.title(
                            MessageUtils.parse(titleText),
                            MessageUtils.parse(subtitleText),
                            Title.Times.times(
                                    Duration.ofMillis(500),
                                    Duration.ofMillis(3000),
                                    Duration.ofMillis(1000)
                            )
                    );

                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.showTitle(title);
                    }
                    MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("broadcast-title"));
                    break;

                case "bossbar":
                    if (args.length < 3) {
                        MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("usage").replace("%usage%", "/v0idchat send bossbar <msg> [seconds] [color] [style]"));
                        return true;
                    }
                    
                    String bbText = args[2].replace("_", " ");
                    // The duration defaults to 10 seconds and stays at 10 when the fourth argument
                    // is not an integer.
                    int duration = 10;
                    if (args.length > 3) {
                        try {
                            duration = Integer.parseInt(args[3]);
                        } catch (NumberFormatException ignored) {}
                    }
                    
                    // Color and style are optional positional arguments. Their names are matched
                    // in uppercase, so "red" selects RED, and any name that matches no constant
                    // falls back to WHITE or PROGRESS.
                    String colorStr = args.length > 4 ? args[4] : "WHITE";
                    String styleStr = args.length > 5 ? args[5] : "SOLID";

                    BossBar.Color color;
                    try { color = BossBar.Color.valueOf(colorStr.toUpperCase()); } 
                    catch (Exception ex) { color = BossBar.Color.WHITE; }

                    BossBar.Overlay style;
                    try { style = BossBar.Overlay.valueOf(styleStr.toUpperCase()); } 
                    catch (Exception ex) { style = BossBar.Overlay.PROGRESS; }

                    // A progress of 1.0f shows a completely full bar. The same BossBar instance is
                    // shown to everyone so that the delayed task can hide it.
                    BossBar bossBar = BossBar.bossBar(
                            MessageUtils.parse(bbText),
                            1.0f,
                            color,
                            style
                    );

                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.showBossBar(bossBar);
                    }

                    // Schedule removal
                    // Seconds are turned into server ticks at 20 per second, so 10 seconds
                    // schedules removal after 200 ticks.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // Only players online when the task runs are asked to hide the bar.
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            p.hideBossBar(bossBar);
                        }
                    }, duration * 20L);

                    MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("broadcast-bossbar"));
                    break;

                case "toast":
                    // A toast needs at least five arguments: "send", "toast", frame, material and
                    // title.
                    if (args.length < 5) {
                        MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("usage").replace("%usage%", "/v0idchat send toast <frame> <material> <title> [description]"));
                        return true;
                    }
                    
                    String frame = args[2]; // GOAL, TASK, CHALLENGE
                    String material = args[3]; // DIAMOND
                    // As with titles, underscores in the toast title become spaces, and the
                    // description joins any remaining arguments.
                    String toastTitle = args[4].replace("_", " ");
                    String desc = args.length > 5 ? String.join(" ", Arrays.copyOfRange(args, 5, args.length)) : "";

                    for (Player p : Bukkit.getOnlinePlayers()) {
                        MessageUtils.sendToast(p, toastTitle, desc, material, frame);
                    }
                    MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("broadcast-toast"));
                    break;

                default:
                    MessageUtils.send(sender, MessageUtils.getMessage("prefix") + MessageUtils.getMessage("usage").replace("%usage%", "/v0idchat send <chat|actionbar|title|bossbar|toast>"));
                    break;
            }
            return true;
        }

        // Any other first argument returns true with no output, so Bukkit shows no usage text
        // either.
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // An empty list is returned in place of null whenever nothing applies; Bukkit would fill a
        // null result with online player names.
        List<String> completions = new ArrayList<>();

        // args.length counts the word currently being typed, so length 1 means the subcommand is
        // being typed.
        if (args.length == 1) {
            if (sender.hasPermission("v0idchat.admin")) {
                completions.add("reload");
                completions.add("send");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("send")) {
            if (sender.hasPermission("v0idchat.admin")) {
                completions.addAll(Arrays.asList("chat", "actionbar", "title", "bossbar", "toast"));
            }
        } else if (args.length >= 3 && args[0].equalsIgnoreCase("send")) {
            String type = args[1].toLowerCase();
            switch (type) {
                case "bossbar":
                    // Length 5 means args[4], the color, is being typed, and length 6 means
                    // args[5], the style, matching the positions that onCommand reads.
                    if (args.length == 5) {
                        for (BossBar.Color c : BossBar.Color.values()) completions.add(c.name());
                    } else if (args.length == 6) {
                        for (BossBar.Overlay o : BossBar.Overlay.values()) completions.add(o.name());
                    }
                    break;
                case "toast":
                    // Frame suggestions go to args[2] and material suggestions to args[3], the
                    // same slots the toast branch reads.
                    if (args.length == 3) {
                        completions.add("GOAL");
                        completions.add("TASK");
                        completions.add("CHALLENGE");
                    } else if (args.length == 4) {
                        completions.add("DIAMOND");
                        completions.add("GOLD_INGOT");
                        completions.add("COMPASS");
                        completions.add("PAPER");
                    }
                    break;
            }
        }

        return completions;
    }
}

package me.v0id.managers;

import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.v0id.V0idChat;
import me.v0id.hooks.LuckPermsHook;
import me.v0id.hooks.PlaceholderAPIHook;
import me.v0id.models.ChatFormat;
import me.v0id.utils.Reloadable;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;

public class ChatFormatManager implements Reloadable {

    private final V0idChat plugin;
    private final MiniMessage miniMessage;
    private List<ChatFormat> formats;

    private static final String MESSAGE_TOKEN = "\u0000message\u0000";
    private static final String CLICK_MESSAGE_TOKEN = "\u0000click_message\u0000";

    public ChatFormatManager(V0idChat plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.formats = plugin.getConfigManager().getFormats();
    }

    @Override
    public void reload() {
        this.formats = plugin.getConfigManager().getFormats();
    }

    public ChatFormat getFormatForPlayer(Player player) {
        if (LuckPermsHook.isAvailable()) {
            Set<String> playerGroups = LuckPermsHook.getPlayerGroups(player);
            for (ChatFormat format : formats) {
                if (playerGroups.contains(format.getName())) {
                    return format;
                }
            }
        }

        for (ChatFormat format : formats) {
            if (format.getName().equalsIgnoreCase("default")) {
                return format;
            }
        }

        return new ChatFormat("default", "<gray>%player% \u00bb <white>%message%",
                0, null, null, null, null, null, null, null, null, null);
    }

    public Component formatMessage(Player player, String message) {
        ChatFormat format = getFormatForPlayer(player);

        String safeMessage = miniMessage.escapeTags(message.replace("\\", "\\\\"));
        String formatString = format.getFormat();

        String chatColorStart = "";
        String chatColorEnd = "";
        if (plugin.getChatColorManager() != null) {
            chatColorStart = plugin.getChatColorManager().getChatColorStart(player.getUniqueId());
            chatColorEnd = plugin.getChatColorManager().getChatColorEnd(player.getUniqueId());
        }

        String nickColor = "";
        if (plugin.getNickColorManager() != null) {
            nickColor = plugin.getNickColorManager().formatNickname(player);
        } else {
            nickColor = player.getName();
        }

        String playerReplacement = "{nick_color}%player%";
        if (format.getClickNameAction() != null && format.getClickNameValue() != null) {
            String clickAction = convertClickAction(format.getClickNameAction());
            String clickValue = format.getClickNameValue()
                    .replace("%player%", player.getName())
                    .replace("%message%", CLICK_MESSAGE_TOKEN);
            playerReplacement = "<click:" + clickAction + ":'" + escapeQuotes(clickValue) + "'>" + playerReplacement + "</click>";
        }
        if (format.getHoverName() != null && !format.getHoverName().isEmpty()) {
            String hoverText = String.join("\n", format.getHoverName())
                    .replace("%player%", player.getName())
                    .replace("%group%", LuckPermsHook.isAvailable() ? LuckPermsHook.getPlayerGroup(player) : "");
            if (PlaceholderAPIHook.isAvailable()) {
                hoverText = PlaceholderAPIHook.setPlaceholders(player, hoverText);
            }
            playerReplacement = "<hover:show_text:'" + escapeQuotes(hoverText) + "'>" + playerReplacement + "</hover>";
        }

        String prefixReplacement = "%luckperms_prefix%";
        if (format.getClickPrefixAction() != null && format.getClickPrefixValue() != null) {
            String clickAction = convertClickAction(format.getClickPrefixAction());
            String clickValue = format.getClickPrefixValue()
                    .replace("%player%", player.getName())
                    .replace("%message%", CLICK_MESSAGE_TOKEN);
            prefixReplacement = "<click:" + clickAction + ":'" + escapeQuotes(clickValue) + "'>" + prefixReplacement + "</click>";
        }
        if (format.getHoverPrefix() != null && !format.getHoverPrefix().isEmpty()) {
            String hoverText = String.join("\n", format.getHoverPrefix())
                    .replace("%player%", player.getName())
                    .replace("%group%", LuckPermsHook.isAvailable() ? LuckPermsHook.getPlayerGroup(player) : "");
            if (PlaceholderAPIHook.isAvailable()) {
                hoverText = PlaceholderAPIHook.setPlaceholders(player, hoverText);
            }
            prefixReplacement = "<hover:show_text:'" + escapeQuotes(hoverText) + "'>" + prefixReplacement + "</hover>";
        }

        String messageReplacement = "{chat_color}%message%";
        if (format.getClickMessageAction() != null && format.getClickMessageValue() != null) {
            String clickAction = convertClickAction(format.getClickMessageAction());
            String clickValue = format.getClickMessageValue()
                    .replace("%player%", player.getName())
                    .replace("%message%", CLICK_MESSAGE_TOKEN);
            messageReplacement = "<click:" + clickAction + ":'" + escapeQuotes(clickValue) + "'>" + messageReplacement + "</click>";
        }
        if (format.getHoverMessage() != null && !format.getHoverMessage().isEmpty()) {
            String hoverText = String.join("\n", format.getHoverMessage())
                    .replace("%player%", player.getName())
                    .replace("%time%", LocalTime.now().toString().substring(0, 5));
            if (PlaceholderAPIHook.isAvailable()) {
                hoverText = PlaceholderAPIHook.setPlaceholders(player, hoverText);
            }
            messageReplacement = "<hover:show_text:'" + escapeQuotes(hoverText) + "'>" + messageReplacement + "</hover>";
        }

        String coloredMessage = chatColorStart + MESSAGE_TOKEN + chatColorEnd;
        messageReplacement = messageReplacement.replace("{chat_color}%message%", coloredMessage);
        formatString = formatString.replace("{chat_color}%message%", messageReplacement);

        playerReplacement = playerReplacement.replace("{nick_color}%player%", nickColor);
        formatString = formatString.replace("{nick_color}%player%", playerReplacement);

        formatString = formatString.replace("%luckperms_prefix%", prefixReplacement);
        formatString = formatString.replace("{chat_color}", chatColorStart);
        formatString = formatString.replace("{nick_color}", "");
        formatString = formatString.replace("%player%", player.getName());
        formatString = formatString.replace("%message%", MESSAGE_TOKEN);

        if (PlaceholderAPIHook.isAvailable()) {
            formatString = PlaceholderAPIHook.setPlaceholders(player, formatString);
        }

        formatString = formatString.replace(CLICK_MESSAGE_TOKEN, escapeQuotes(message.replace("\\", "\\\\")));
        formatString = formatString.replace(MESSAGE_TOKEN, safeMessage);

        return miniMessage.deserialize(formatString);
    }

    public Component formatMessage(Player player, String message, MentionManager.MentionResult mentionResult) {
        ChatFormat format = getFormatForPlayer(player);

        String safeMessage = miniMessage.escapeTags(message.replace("\\", "\\\\"));
        final String finalSafeMessage;

        if (mentionResult != null && mentionResult.getMentionedPlayers() != null && !mentionResult.getMentionedPlayers().isEmpty()) {
            finalSafeMessage = applyMentionReplacements(message, safeMessage, mentionResult);
        } else {
            finalSafeMessage = safeMessage;
        }

        String formatString = format.getFormat();

        String chatColorStart = "";
        String chatColorEnd = "";
        if (plugin.getChatColorManager() != null) {
            chatColorStart = plugin.getChatColorManager().getChatColorStart(player.getUniqueId());
            chatColorEnd = plugin.getChatColorManager().getChatColorEnd(player.getUniqueId());
        }

        String nickColor = "";
        if (plugin.getNickColorManager() != null) {
            nickColor = plugin.getNickColorManager().formatNickname(player);
        } else {
            nickColor = player.getName();
        }

        String playerReplacement = "{nick_color}%player%";
        if (format.getClickNameAction() != null && format.getClickNameValue() != null) {
            String clickAction = convertClickAction(format.getClickNameAction());
            String clickValue = format.getClickNameValue()
                    .replace("%player%", player.getName())
                    .replace("%message%", CLICK_MESSAGE_TOKEN);
            playerReplacement = "<click:" + clickAction + ":'" + escapeQuotes(clickValue) + "'>" + playerReplacement + "</click>";
        }
        if (format.getHoverName() != null && !format.getHoverName().isEmpty()) {
            String hoverText = String.join("\n", format.getHoverName())
                    .replace("%player%", player.getName())
                    .replace("%group%", LuckPermsHook.isAvailable() ? LuckPermsHook.getPlayerGroup(player) : "");
            if (PlaceholderAPIHook.isAvailable()) {
                hoverText = PlaceholderAPIHook.setPlaceholders(player, hoverText);
            }
            playerReplacement = "<hover:show_text:'" + escapeQuotes(hoverText) + "'>" + playerReplacement + "</hover>";
        }

        String prefixReplacement = "%luckperms_prefix%";
        if (format.getClickPrefixAction() != null && format.getClickPrefixValue() != null) {
            String clickAction = convertClickAction(format.getClickPrefixAction());
            String clickValue = format.getClickPrefixValue()
                    .replace("%player%", player.getName())
                    .replace("%message%", CLICK_MESSAGE_TOKEN);
            prefixReplacement = "<click:" + clickAction + ":'" + escapeQuotes(clickValue) + "'>" + prefixReplacement + "</click>";
        }
        if (format.getHoverPrefix() != null && !format.getHoverPrefix().isEmpty()) {
            String hoverText = String.join("\n", format.getHoverPrefix())
                    .replace("%player%", player.getName())
                    .replace("%group%", LuckPermsHook.isAvailable() ? LuckPermsHook.getPlayerGroup(player) : "");
            if (PlaceholderAPIHook.isAvailable()) {
                hoverText = PlaceholderAPIHook.setPlaceholders(player, hoverText);
            }
            prefixReplacement = "<hover:show_text:'" + escapeQuotes(hoverText) + "'>" + prefixReplacement + "</hover>";
        }

        String messageReplacement = "{chat_color}%message%";
        if (format.getClickMessageAction() != null && format.getClickMessageValue() != null) {
            String clickAction = convertClickAction(format.getClickMessageAction());
            String clickValue = format.getClickMessageValue()
                    .replace("%player%", player.getName())
                    .replace("%message%", CLICK_MESSAGE_TOKEN);
            messageReplacement = "<click:" + clickAction + ":'" + escapeQuotes(clickValue) + "'>" + messageReplacement + "</click>";
        }
        if (format.getHoverMessage() != null && !format.getHoverMessage().isEmpty()) {
            String hoverText = String.join("\n", format.getHoverMessage())
                    .replace("%player%", player.getName())
                    .replace("%time%", LocalTime.now().toString().substring(0, 5));
            if (PlaceholderAPIHook.isAvailable()) {
                hoverText = PlaceholderAPIHook.setPlaceholders(player, hoverText);
            }
            messageReplacement = "<hover:show_text:'" + escapeQuotes(hoverText) + "'>" + messageReplacement + "</hover>";
        }

        String coloredMessage = chatColorStart + MESSAGE_TOKEN + chatColorEnd;
        messageReplacement = messageReplacement.replace("{chat_color}%message%", coloredMessage);
        formatString = formatString.replace("{chat_color}%message%", messageReplacement);

        playerReplacement = playerReplacement.replace("{nick_color}%player%", nickColor);
        formatString = formatString.replace("{nick_color}%player%", playerReplacement);

        formatString = formatString.replace("%luckperms_prefix%", prefixReplacement);
        formatString = formatString.replace("{chat_color}", chatColorStart);
        formatString = formatString.replace("{nick_color}", "");
        formatString = formatString.replace("%player%", player.getName());
        formatString = formatString.replace("%message%", MESSAGE_TOKEN);

        if (PlaceholderAPIHook.isAvailable()) {
            formatString = PlaceholderAPIHook.setPlaceholders(player, formatString);
        }

        formatString = formatString.replace(CLICK_MESSAGE_TOKEN, escapeQuotes(message.replace("\\", "\\\\")));
        formatString = formatString.replace(MESSAGE_TOKEN, finalSafeMessage);

        return miniMessage.deserialize(formatString);
    }

    private String applyMentionReplacements(String originalMessage, String escapedMessage, MentionManager.MentionResult mentionResult) {
        String result = escapedMessage;

        if (mentionResult.isEveryoneMention()) {
            String everyoneFormat = plugin.getConfig().getString("mention.everyone.format", "<color:#FF6B6B>@everyone</color>");
            result = replaceIgnoreCase(result, "@everyone", everyoneFormat);
        } else {
            String mentionFormat = plugin.getConfig().getString("mention.format", "<color:#39FF14>@%player%</color>");
            // One pass over all names, where they stand as words of their own, so each mention is
            // formatted exactly once and never inside the markup of another.
            Map<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Player mentionedPlayer : mentionResult.getMentionedPlayers()) {
                names.put(mentionedPlayer.getName(), mentionedPlayer.getName());
            }
            result = MentionManager.mentionPattern(names.keySet()).matcher(result).replaceAll(mention ->
                    Matcher.quoteReplacement(mentionFormat.replace("%player%", names.get(mention.group(1)))));
        }

        return result;
    }

    private String replaceIgnoreCase(String source, String target, String replacement) {
        if (source == null || target == null || target.isEmpty()) {
            return source;
        }

        StringBuilder sb = new StringBuilder();
        // Matched on the source itself, so the indexes hold even where lowercasing changes length.
        Matcher matcher = Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(source);

        int lastEnd = 0;
        while (matcher.find()) {
            sb.append(source, lastEnd, matcher.start());
            sb.append(replacement);
            lastEnd = matcher.end();
        }
        sb.append(source.substring(lastEnd));

        return sb.toString();
    }

    private String convertClickAction(String action) {
        if (action == null) return "suggest_command";
        return switch (action.toLowerCase()) {
            case "run_command" -> "run_command";
            case "suggest_command" -> "suggest_command";
            case "copy_to_clipboard" -> "copy_to_clipboard";
            case "open_url" -> "open_url";
            default -> "suggest_command";
        };
    }

    private String escapeQuotes(String text) {
        if (text == null) return "";
        return text.replace("'", "\\'");
    }

    public Component formatMessageWithTrigger(Player player, String beforeText, String afterText, Component triggerComponent) {
        ChatFormat format = getFormatForPlayer(player);

        String safeBefore = miniMessage.escapeTags(beforeText.replace("\\", "\\\\"));
        String safeAfter = miniMessage.escapeTags(afterText.replace("\\", "\\\\"));

        String chatColorStart = "";
        String chatColorEnd = "";
        if (plugin.getChatColorManager() != null) {
            chatColorStart = plugin.getChatColorManager().getChatColorStart(player.getUniqueId());
            chatColorEnd = plugin.getChatColorManager().getChatColorEnd(player.getUniqueId());
        }

        String nickColor = "";
        if (plugin.getNickColorManager() != null) {
            nickColor = plugin.getNickColorManager().formatNickname(player);
        } else {
            nickColor = player.getName();
        }

        String formatString = format.getFormat();

        String playerReplacement = "{nick_color}%player%";
        if (format.getClickNameAction() != null && format.getClickNameValue() != null) {
            String clickAction = convertClickAction(format.getClickNameAction());
            String clickValue = format.getClickNameValue().replace("%player%", player.getName())
                    .replace("%message%", CLICK_MESSAGE_TOKEN);
            playerReplacement = "<click:" + clickAction + ":'" + escapeQuotes(clickValue) + "'>" + playerReplacement + "</click>";
        }
        if (format.getHoverName() != null && !format.getHoverName().isEmpty()) {
            String hoverText = String.join("\n", format.getHoverName())
                    .replace("%player%", player.getName())
                    .replace("%group%", LuckPermsHook.isAvailable() ? LuckPermsHook.getPlayerGroup(player) : "");
            if (PlaceholderAPIHook.isAvailable()) {
                hoverText = PlaceholderAPIHook.setPlaceholders(player, hoverText);
            }
            playerReplacement = "<hover:show_text:'" + escapeQuotes(hoverText) + "'>" + playerReplacement + "</hover>";
        }

        String prefixReplacement = "%luckperms_prefix%";
        if (format.getClickPrefixAction() != null && format.getClickPrefixValue() != null) {
            String clickAction = convertClickAction(format.getClickPrefixAction());
            String clickValue = format.getClickPrefixValue().replace("%player%", player.getName())
                    .replace("%message%", CLICK_MESSAGE_TOKEN);
            prefixReplacement = "<click:" + clickAction + ":'" + escapeQuotes(clickValue) + "'>" + prefixReplacement + "</click>";
        }
        if (format.getHoverPrefix() != null && !format.getHoverPrefix().isEmpty()) {
            String hoverText = String.join("\n", format.getHoverPrefix())
                    .replace("%player%", player.getName())
                    .replace("%group%", LuckPermsHook.isAvailable() ? LuckPermsHook.getPlayerGroup(player) : "");
            if (PlaceholderAPIHook.isAvailable()) {
                hoverText = PlaceholderAPIHook.setPlaceholders(player, hoverText);
            }
            prefixReplacement = "<hover:show_text:'" + escapeQuotes(hoverText) + "'>" + prefixReplacement + "</hover>";
        }

        playerReplacement = playerReplacement.replace("{nick_color}%player%", nickColor);
        formatString = formatString.replace("{nick_color}%player%", playerReplacement);
        formatString = formatString.replace("%luckperms_prefix%", prefixReplacement);
        formatString = formatString.replace("{nick_color}", "");
        formatString = formatString.replace("%player%", player.getName());

        if (PlaceholderAPIHook.isAvailable()) {
            formatString = PlaceholderAPIHook.setPlaceholders(player, formatString);
        }
        // A click value's %message% became a token above, so the marker search below finds only
        // the format's own; the token gets the line's text as shown.
        String shownText = beforeText + PlainTextComponentSerializer.plainText().serialize(triggerComponent) + afterText;
        formatString = formatString.replace(CLICK_MESSAGE_TOKEN, escapeQuotes(shownText.replace("\\", "\\\\")));

        String messageMarker = "{chat_color}%message%";
        int markerIdx = formatString.indexOf(messageMarker);
        if (markerIdx < 0) {
            messageMarker = "%message%";
            markerIdx = formatString.indexOf(messageMarker);
        }

        if (markerIdx >= 0) {
            String prefixPart = formatString.substring(0, markerIdx);
            String suffixPart = formatString.substring(markerIdx + messageMarker.length());

            Component result = Component.empty();

            if (!prefixPart.isEmpty()) {
                result = result.append(miniMessage.deserialize(prefixPart));
            }

            if (!safeBefore.isEmpty()) {
                result = result.append(miniMessage.deserialize(chatColorStart + safeBefore + chatColorEnd));
            }

            result = result.append(triggerComponent);

            if (!safeAfter.isEmpty()) {
                result = result.append(miniMessage.deserialize(chatColorStart + safeAfter + chatColorEnd));
            }

            if (!suffixPart.isEmpty()) {
                result = result.append(miniMessage.deserialize(suffixPart));
            }

            return result;
        } else {
            formatString = formatString.replace("{chat_color}", chatColorStart);
            Component result = miniMessage.deserialize(formatString);

            if (!safeBefore.isEmpty()) {
                result = result.append(miniMessage.deserialize(chatColorStart + safeBefore + chatColorEnd));
            }

            result = result.append(triggerComponent);

            if (!safeAfter.isEmpty()) {
                result = result.append(miniMessage.deserialize(chatColorStart + safeAfter + chatColorEnd));
            }

            return result;
        }
    }
}

// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI, written for this project.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    /** Identifier to expansion, each with the server it was registered on (a restarted server starts empty). */
    private static final Map<String, Map.Entry<Server, PlaceholderExpansion>> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** Replaces each %identifier_params% that a registered expansion answers; others stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Map.Entry<Server, PlaceholderExpansion> entry = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            PlaceholderExpansion expansion = entry == null || entry.getKey() != Bukkit.getServer() ? null : entry.getValue();
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    /** Registers the expansion on the current server (stand-in plumbing behind PlaceholderExpansion.register). */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), Map.entry(Bukkit.getServer(), expansion));
        return true;
    }
}

package me.v0id.utils;

import me.v0id.hooks.PlaceholderAPIHook;

import org.bukkit.entity.Player;

/**
 * Utility class for PlaceholderAPI integration.
 * Provides centralized methods for parsing placeholders in text.
 */
public final class PlaceholderUtils {
    
    private PlaceholderUtils() {
        // Prevent instantiation
    }
    
    /**
     * Parse PlaceholderAPI placeholders in the given text.
     * If PlaceholderAPI is not available, returns the text unchanged.
     *
     * @param player The player context for placeholder parsing (can be null for non-player contexts)
     * @param text The text containing placeholders like %player_name%
     * @return The text with placeholders replaced, or original text if PAPI not available
     */
    public static String parse(Player player, String text) {
        // Null and empty text are returned as they are, with no PlaceholderAPI call.
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        // Without PlaceholderAPI the text passes through unchanged.
        if (PlaceholderAPIHook.isAvailable()) {
            return PlaceholderAPIHook.setPlaceholders(player, text);
        }
        return text;
    }
    
    /**
     * Parse PlaceholderAPI placeholders with additional static replacements.
     * First replaces the given replacements, then applies PAPI placeholders.
     *
     * @param player The player context for placeholder parsing
     * @param text The text containing placeholders
     * @param replacements Pairs of [target, replacement, target, replacement, ...] to replace before PAPI
     * @return The fully parsed text
     */
    public static String parse(Player player, String text, String... replacements) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        String result = text;
        // Works on pairs; an unpaired last element is ignored. Replacements run in order, so a
        // later target can match text an earlier one inserted.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            result = result.replace(replacements[i], replacements[i + 1]);
        }
        
        // Static replacements are applied before PlaceholderAPI, so the values they insert can
        // contain placeholders to expand.
        return parse(player, result);
    }
}

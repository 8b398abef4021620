/*
 * Expands PlaceholderAPI placeholders when that plugin is enabled; otherwise, or if the call
 * throws, the text comes back unchanged.
 */
package me.v0id.hooks;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlaceholderAPIHook {

    public static boolean isAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    public static String setPlaceholders(Player player, String text) {
        if (!isAvailable()) {
            return text;
        }

        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (Exception e) {
            return text;
        }
    }
}

// Stand-in for Paper's org.bukkit.Material, written for this project: only the materials the project uses.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIAMOND, DIAMOND_SWORD, GOLD_INGOT, IRON_INGOT, EMERALD, COMPASS, PAPER, BOOK, NAME_TAG, BARRIER,
    CHEST, ENDER_CHEST, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, PINK_WOOL,
    GRAY_WOOL, LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL,
    WHITE_DYE, ORANGE_DYE, MAGENTA_DYE, LIGHT_BLUE_DYE, YELLOW_DYE, LIME_DYE, PINK_DYE,
    GRAY_DYE, LIGHT_GRAY_DYE, CYAN_DYE, PURPLE_DYE, BLUE_DYE, BROWN_DYE, GREEN_DYE, RED_DYE, BLACK_DYE,
    COOKED_BEEF, EXPERIENCE_BOTTLE, NETHER_STAR, CLOCK, DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS,
    DIAMOND_BOOTS, SHIELD, BREAD, GOLDEN_APPLE, TOTEM_OF_UNDYING;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public int getMaxStackSize() {
        return name().startsWith("DIAMOND_") || this == SHIELD || this == TOTEM_OF_UNDYING ? 1 : 64;
    }

    /** The material for a name such as "diamond", "minecraft:diamond" or "DIAMOND", or null. */
    public static Material matchMaterial(String name) {
        // Spaces and hyphens become underscores here, so "light-blue-wool" finds LIGHT_BLUE_WOOL;
        // Bukkit deletes hyphens and would return null.
        String n = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

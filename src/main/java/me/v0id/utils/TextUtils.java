package me.v0id.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class TextUtils {

    private TextUtils() {
    }

    public static Component parse(String text) {
        // Null and empty input both map to an empty component instead of reaching the parser.
        if (text == null || text.isEmpty()) return Component.empty();
        return MINI_MESSAGE.deserialize(text);
    }

    /**
     * Convert Component to legacy string format (with § codes).
     *
     * @param component Component to serialize
     * @return Legacy string with § color codes
     */
    @SuppressWarnings("unused")
    public static String toLegacy(Component component) {
        if (component == null) return "";
        return LEGACY_SERIALIZER.serialize(component);
    }

    /**
     * Shorthand: Parse MiniMessage and convert to legacy format.
     * Combines parse() + toLegacy() for convenience.
     *
     * @param text The MiniMessage formatted string to process
     * @return Legacy string with § color codes
     */
    @SuppressWarnings("unused")
    public static String parseToLegacy(String text) {
        return toLegacy(parse(text));
    }

    /**
     * Convert legacy string (with & or § codes) to Component.
     *
     * @param text Legacy string
     * @return Component
     */
    @SuppressWarnings("unused")
    public static Component fromLegacy(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        // Convert & codes to § (legacy serializer expects §)
        String sectionText = text.replace('&', '§');
        return LEGACY_SERIALIZER.deserialize(sectionText);
    }


    /**
     * Static fields initialise before any static method can run, so declaring them last is fine.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();
}

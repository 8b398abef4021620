package me.v0id.utils;

/**
 * Pixel widths of the default Minecraft chat font, as MessageUtils.getCenteredMessage measures text.
 * Widths exclude the one-pixel gap between glyphs; characters not listed count as 5 pixels.
 */
public enum DefaultFontInfo {
    NARROWEST("!',.:;|i", 1),
    NARROW("`l", 2),
    SPACE(" ", 3),
    SMALL("\"()*I[]t{}", 3),
    MEDIUM("<>fk", 4),
    WIDE("@~", 6),
    /**
     * The empty character set never matches in the lookup, so DEFAULT is reached only as the
     * fallback.
     */
    DEFAULT("", 5);

    private final String characters;
    private final int length;

    DefaultFontInfo(String characters, int length) {
        this.characters = characters;
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    /**
     * Bold glyphs are one pixel wider; a bold space keeps its width.
     */
    public int getBoldLength() {
        return this == SPACE ? length : length + 1;
    }

    public static DefaultFontInfo getDefaultFontInfo(char c) {
        // Groups are searched in declaration order, and the first group listing the character
        // decides its width.
        for (DefaultFontInfo info : values()) {
            if (info.characters.indexOf(c) >= 0) return info;
        }
        return DEFAULT;
    }
}

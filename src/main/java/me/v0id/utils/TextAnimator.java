package me.v0id.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Utility class to generate animation frames for RGB text.
 * Supports various effects like Wave, Typewriter, Flash, Scroll, Glitch, and Fade.
 */
public class TextAnimator {

    public enum AnimationType {
        NONE, TYPEWRITER, WAVE, FLASH, SCROLL, GLITCH, FADE
    }

    /**
     * Parse an animation type string into the enum.
     * @param type The animation type string
     * @return The corresponding enum value, or NONE if invalid
     */
    public static AnimationType parseType(String type) {
        if (type == null || type.isEmpty()) return AnimationType.NONE;
        try {
            // Case-insensitive; any unknown name maps to NONE instead of throwing.
            return AnimationType.valueOf(type.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return AnimationType.NONE;
        }
    }

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final Random RANDOM = new Random();
    private static final String[] GLITCH_CHARS = {"!", "@", "#", "$", "%", "&", "*", "◆", "◇", "○", "●", "□", "■", "▪", "▫", "▬", "▲", "►", "▼", "◄", "╬", "╠", "╣"};

    /**
     * Generate a list of MiniMessage-formatted frames for a given animation.
     *
     * @param text        The base text (may contain MiniMessage tags)
     * @param type        The animation type
     * @param color1      Primary color hex
     * @param color2      Secondary color hex (for wave/flash/fade endpoint)
     * @param maxFrames   Number of frames to generate (0 = auto)
     * @param scrollWidth Number of visible chars for scroll window
     * @return List of frame strings in MiniMessage format
     */
    public static List<String> generateFrames(String text, AnimationType type, String color1, String color2, int maxFrames, int scrollWidth) {
        if (type == AnimationType.NONE) return List.of(text);

        // All animations work on plain text, so the input's own MiniMessage formatting is dropped
        // from the frames.
        String plainText = MM.stripTags(text);
        // Tag-only input returns the original text as a single static frame.
        if (plainText.isEmpty()) return List.of(text);

        // Defaults
        String c1 = (color1 != null && !color1.isEmpty()) ? color1 : "#FFFFFF";
        String c2 = (color2 != null && !color2.isEmpty()) ? color2 : "#00E5FF";
        // Zero or negative frame counts become 40; TYPEWRITER and SCROLL ignore this count
        // entirely.
        if (maxFrames <= 0) maxFrames = 40;

        return switch (type) {
            case TYPEWRITER -> typewriter(plainText, c1);
            case WAVE -> wave(plainText, c1, c2, maxFrames);
            case FLASH -> flash(plainText, c1, c2, maxFrames);
            // With no width given the window is the text length capped at 20, e.g. a 5-char text
            // scrolls in a 5-char window.
            case SCROLL -> scroll(plainText, c1, scrollWidth > 0 ? scrollWidth : Math.min(plainText.length(), 20));
            case GLITCH -> glitch(plainText, c1, maxFrames);
            case FADE -> fade(plainText, c1, c2, maxFrames);
            default -> List.of(text);
        };
    }

    // ================================================================
    // ANIMATION IMPLEMENTATIONS
    // ================================================================

    /**
     * Typewriter: characters appear one by one, then hold.
     */
    private static List<String> typewriter(String text, String color) {
        List<String> frames = new ArrayList<>();
        
        // Typing phase
        for (int i = 1; i <= text.length(); i++) {
            frames.add("<" + color + ">" + text.substring(0, i) + "</" + color + ">");
        }
        // Hold
        String full = "<" + color + ">" + text + "</" + color + ">";
        // Ten identical frames hold the finished text, so a 4-char text yields 4 + 10 = 14 frames.
        for (int i = 0; i < 10; i++) {
            frames.add(full);
        }
        
        return frames;
    }

    /**
     * Wave: a bright wave of color travels across the text.
     */
    private static List<String> wave(String text, String c1, String c2, int totalFrames) {
        List<String> frames = new ArrayList<>();
        int len = text.length();
        float waveWidth = 3.0f; // Width of the wave peak region

        for (int f = 0; f < totalFrames; f++) {
            StringBuilder sb = new StringBuilder();
            // The peak cycles over len + 6 positions, starting 3 before the first char; e.g. len 5
            // gives positions -3..7, so the wave enters and leaves fully off-text.
            float wavePos = (f % (len + 6)) - 3; // Wave moves across and exits
            
            for (int j = 0; j < len; j++) {
                float dist = Math.abs(j - wavePos) / waveWidth;
                // Brightness falls linearly to 0 at 3 chars from the peak; a char 1.5 away gets
                // ratio 0.5.
                float ratio = Math.max(0f, 1f - dist);
                
                String hex = lerpColor(c1, c2, ratio);
                sb.append("<").append(hex).append(">").append(text.charAt(j)).append("</").append(hex).append(">");
            }
            frames.add(sb.toString());
        }
        return frames;
    }

    /**
     * Flash: entire text alternates between two colors.
     */
    private static List<String> flash(String text, String c1, String c2, int totalFrames) {
        List<String> frames = new ArrayList<>();
        int interval = 5; // Frames per color
        
        for (int i = 0; i < totalFrames; i++) {
            // Color switches every 5 frames: frames 0-4 use c1, 5-9 use c2, and so on.
            String c = ((i / interval) % 2 == 0) ? c1 : c2;
            frames.add("<" + c + ">" + text + "</" + c + ">");
        }
        return frames;
    }

    /**
     * Scroll: a fixed-width window scrolls left→right through the source text, padded with spaces.
     */
    private static List<String> scroll(String text, String color, int windowWidth) {
        List<String> frames = new ArrayList<>();
        String padding = " ".repeat(windowWidth);
        String full = padding + text + padding;
        
        // Frame count is len + windowWidth + 1, e.g. text 10 with window 20 gives 31 frames, from
        // all blank to all blank.
        for (int i = 0; i <= full.length() - windowWidth; i++) {
            String window = full.substring(i, i + windowWidth);
            frames.add("<" + color + ">" + window + "</" + color + ">");
        }
        return frames;
    }

    /**
     * Glitch: random characters are replaced with symbols, gradually settling.
     */
    private static List<String> glitch(String text, String baseColor, int totalFrames) {
        List<String> frames = new ArrayList<>();
        
        for (int f = 0; f < totalFrames; f++) {
            // Intensity drops from 1 toward 1/totalFrames, never reaching 0 inside the loop.
            float intensity = 1f - ((float) f / totalFrames); // Starts glitchy, settles
            float glitchRate = intensity * 0.6f; // Max 60% corruption
            
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < text.length(); j++) {
                if (RANDOM.nextFloat() < glitchRate) {
                    String gc = GLITCH_CHARS[RANDOM.nextInt(GLITCH_CHARS.length)];
                    // Glitch char with a random color
                    String hex = String.format("#%06x", RANDOM.nextInt(0xFFFFFF));
                    sb.append("<").append(hex).append(">").append(gc).append("</").append(hex).append(">");
                } else {
                    sb.append("<").append(baseColor).append(">").append(text.charAt(j)).append("</").append(baseColor).append(">");
                }
            }
            frames.add(sb.toString());
        }
        
        // Final clean frame
        frames.add("<" + baseColor + ">" + text + "</" + baseColor + ">");
        return frames;
    }

    /**
     * Fade: entire text fades from c1 to c2.
     */
    private static List<String> fade(String text, String c1, String c2, int totalFrames) {
        List<String> frames = new ArrayList<>();
        
        for (int f = 0; f < totalFrames; f++) {
            // Divides by totalFrames - 1 so the last frame is exactly c2; a single frame stays at
            // c1.
            float ratio = totalFrames > 1 ? (float) f / (totalFrames - 1) : 0f;
            String hex = lerpColor(c1, c2, ratio);
            frames.add("<" + hex + ">" + text + "</" + hex + ">");
        }
        return frames;
    }

    // ================================================================
    // COLOR UTILITIES
    // ================================================================

    /**
     * Linearly interpolate between two hex colors.
     */
    public static String lerpColor(String hex1, String hex2, float ratio) {
        int[] a = parseHex(hex1);
        int[] b = parseHex(hex2);
        
        // Ratios outside 0..1 extrapolate, and clamp keeps each channel in 0..255.
        int red = clamp((int) (a[0] + (b[0] - a[0]) * ratio));
        int green = clamp((int) (a[1] + (b[1] - a[1]) * ratio));
        int blue = clamp((int) (a[2] + (b[2] - a[2]) * ratio));
        
        return String.format("#%02x%02x%02x", red, green, blue);
    }

    private static int[] parseHex(String hex) {
        hex = hex.replace("#", "");
        // Accepts only six hex digits after removing '#'; shorthand or named colors become white.
        if (hex.length() != 6) return new int[]{255, 255, 255};
        try {
            return new int[]{
                Integer.parseInt(hex.substring(0, 2), 16),
                Integer.parseInt(hex.substring(2, 4), 16),
                Integer.parseInt(hex.substring(4, 6), 16)
            };
        } catch (NumberFormatException e) {
            return new int[]{255, 255, 255};
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}

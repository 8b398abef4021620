package me.v0id.utils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for rendering Minecraft head textures as ASCII-style art.
 */
public class HeadRenderer {
    
    /**
     * U+2588, used whenever the caller passes a null or empty character.
     */
    private static final String DEFAULT_CHAR = "\u2588"; // Full block
    
    /**
     * Renders a head image as an 8x8 grid of colored characters.
     * Returns a list of 8 strings, each representing a row of the head.
     * Each character is wrapped in MiniMessage color tags.
     *
     * @param headImage The head image (should be 8x8 pixels from the face)
     * @param character The character to use for rendering (default: full block)
     * @return List of 8 strings representing the head rows
     */
    public static List<String> renderHead(BufferedImage headImage, String character) {
        List<String> lines = new ArrayList<>();
        
        // A missing image still yields eight rows so callers can pair them with MOTD lines by
        // index.
        if (headImage == null) {
            // Return empty lines if no head image
            for (int i = 0; i < 8; i++) {
                lines.add("");
            }
            return lines;
        }
        
        // Falls back to the block character so that each opaque pixel always draws something
        // visible.
        String ch = character != null && !character.isEmpty() ? character : DEFAULT_CHAR;
        
        for (int y = 0; y < 8; y++) {
            StringBuilder line = new StringBuilder();
            
            for (int x = 0; x < 8; x++) {
                // Reads only the top-left 8x8 area, so the image must be at least 8x8 or getRGB
                // throws.
                int rgb = headImage.getRGB(x, y);
                
                // Extract alpha - transparent pixels are not drawn
                int alpha = (rgb >> 24) & 0xFF;
                // Alpha below 128 counts as transparent. Two spaces are used as filler, in place
                // of one glyph, to keep the grid aligned.
                if (alpha < 128) {
                    // Transparent pixel - use spaces to maintain grid alignment
                    line.append("  ");
                    continue;
                }
                
                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = rgb & 0xFF;
                
                // Lower-case hex such as #ff8000 is written in the MiniMessage colour tag form,
                // with a matching closing tag.
                String hex = String.format("#%02x%02x%02x", red, green, blue);
                line.append("<").append(hex).append(">").append(ch).append("</").append(hex).append(">");
            }
            
            lines.add(line.toString());
        }
        
        return lines;
    }
    
    /**
     * Combines head rows with MOTD lines.
     * The head is displayed on the left, followed by a single space and the MOTD line.
     * Rows beyond the head are filled with 16 spaces.
     *
     * @param headLines List of 8 head row strings
     * @param motdLines List of MOTD lines
     * @return Combined lines for display in server list
     */
    public static List<String> combineWithMotd(List<String> headLines, List<String> motdLines) {
        List<String> result = new ArrayList<>();
        
        // 16 spaces used in place of head rows once the head lines run out
        String headPadding = "                ";
        
        // Output length is that of the longer list; with eight head rows and three MOTD lines, the
        // last five rows carry an empty MOTD.
        int maxLines = Math.max(headLines.size(), motdLines.size());
        
        for (int i = 0; i < maxLines; i++) {
            // Padding is used only past the last head row; empty head rows from a null image are
            // kept as they are.
            String headLine = i < headLines.size() ? headLines.get(i) : headPadding;
            String motdLine = i < motdLines.size() ? motdLines.get(i) : "";
            
            // Combine: head + single space + MOTD
            result.add(headLine + " " + motdLine);
        }
        
        return result;
    }
    
    /**
     * Renders a head image with default character.
     *
     * @param headImage The head image
     * @return List of 8 strings representing the head rows
     */
    public static List<String> renderHead(BufferedImage headImage) {
        return renderHead(headImage, DEFAULT_CHAR);
    }
}

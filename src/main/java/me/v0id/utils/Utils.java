package me.v0id.utils;

/**
 * Text helpers shared by the announcer, join messages, chat games and staff chat.
 */
public class Utils {

    /**
     * Pads the message so it shows centred in chat; the caller has already removed the tag.
     */
    public static String centerMessage(String message) {
        return MessageUtils.getCenteredMessage(message);
    }

    /**
     * A message holding the center tag comes back centred and without the tag; any other comes
     * back unchanged.
     */
    public static String processCenterTag(String message) {
        if (!message.contains("<center>")) return message;
        // Every opening and closing tag is removed, so a lone opening tag is enough to centre the
        // whole line.
        return MessageUtils.getCenteredMessage(message.replace("<center>", "").replace("</center>", ""));
    }
}

/*
 * Detects Folia and the Paper async chat event by probing for a class each ships; hasClass tries
 * Class.forName and reads ClassNotFoundException as the class being absent.
 */
package me.v0id.utils;

/**
 * Tells server flavours apart by the classes they ship.
 */
public class VersionUtils {

    public static boolean isFolia() {
        return hasClass("io.papermc.paper.threadedregions.RegionizedServer");
    }

    public static boolean supportsAsyncChatEvent() {
        return hasClass("io.papermc.paper.event.player.AsyncChatEvent");
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

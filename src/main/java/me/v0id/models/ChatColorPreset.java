/*
 * Immutable record of a named chat colour preset: a start colour string, an end colour string and
 * a permission string, each set once in the constructor and read back through getters.
 */
package me.v0id.models;

public class ChatColorPreset {
    private final String name;
    private final String chatColorStart;
    private final String chatColorEnd;
    private final String permission;

    public ChatColorPreset(String name, String chatColorStart, String chatColorEnd, String permission) {
        this.name = name;
        this.chatColorStart = chatColorStart;
        this.chatColorEnd = chatColorEnd;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public String getChatColorStart() {
        return chatColorStart;
    }

    public String getChatColorEnd() {
        return chatColorEnd;
    }

    public String getPermission() {
        return permission;
    }
}

package me.v0id.models;

/**
 * Immutable nick colour preset holding a name, the nick format with its {player} token, and the
 * permission that gates it.
 */
public class NickColorPreset {
    private final String name;
    private final String format;
    private final String permission;

    /**
     * No argument is checked here; null values are stored and handed back by the getters as given.
     */
    public NickColorPreset(String name, String format, String permission) {
        this.name = name;
        this.format = format;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public String getPermission() {
        return permission;
    }
}

/*
 * Immutable pair of a group name and the format string set for it, read back through getters.
 */
package me.v0id.models;

public class NickColorGroupDefault {
    private final String groupName;
    private final String format;

    public NickColorGroupDefault(String groupName, String format) {
        this.groupName = groupName;
        this.format = format;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getFormat() {
        return format;
    }
}

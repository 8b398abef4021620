// Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty, written for this project.
package com.destroystokyo.paper.profile;

public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    /**
     * Null name or value pass; Paper rejects both.
     */
    public ProfileProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}

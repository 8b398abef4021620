// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile, written for this project.
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile {
    /** Skin textures and the like; empty for stand-in players. */
    Set<ProfileProperty> getProperties();
}

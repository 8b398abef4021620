// Stand-in for Paper's org.bukkit.entity.Player, written for this project (members the plugin calls).
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public interface Player extends HumanEntity, OfflinePlayer {
    Component displayName();
    void displayName(Component displayName);
    /** Makes the player send a chat message (or run a command when it starts with '/'). */
    void chat(String msg);
    void playSound(Location location, Sound sound, float volume, float pitch);
    PlayerProfile getPlayerProfile();
    AdvancementProgress getAdvancementProgress(Advancement advancement);
    double getHealth();
    AttributeInstance getAttribute(Attribute attribute);
    int getFoodLevel();
    int getLevel();
}

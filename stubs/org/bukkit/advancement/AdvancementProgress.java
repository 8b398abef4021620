// Stand-in for Paper's org.bukkit.advancement.AdvancementProgress, written for this project.
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    Advancement getAdvancement();
    boolean isDone();
    boolean awardCriteria(String criteria);
    boolean revokeCriteria(String criteria);
    Collection<String> getRemainingCriteria();
    Collection<String> getAwardedCriteria();
}

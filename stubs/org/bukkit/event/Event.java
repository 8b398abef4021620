// Stand-in for Paper's org.bukkit.event.Event, written for this project.
package org.bukkit.event;

/**
 * Unlike Bukkit's Event, subclasses here need no getHandlers or HandlerList.
 */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() { return async; }
}

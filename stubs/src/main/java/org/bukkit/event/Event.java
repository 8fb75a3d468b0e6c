// Stand-in for the Paper API, not the real server: the base of every event. It holds the cancelled
// state that the Cancellable events expose.
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

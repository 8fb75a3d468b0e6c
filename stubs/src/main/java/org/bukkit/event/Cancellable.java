// Stand-in for the Paper API, not the real server: marks an event that handlers may cancel.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancelled);
}

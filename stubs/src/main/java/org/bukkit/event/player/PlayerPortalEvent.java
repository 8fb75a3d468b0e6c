// Stand-in for the Paper API, not the real server: a player using a portal. Unlike the real one it
// is no PlayerMoveEvent, so move handlers do not see it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerPortalEvent extends PlayerEvent implements Cancellable {

    public PlayerPortalEvent(Player player) {
        super(player);
    }
}

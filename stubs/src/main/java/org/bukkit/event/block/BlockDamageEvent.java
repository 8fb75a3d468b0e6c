// Stand-in for the Paper API, not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockDamageEvent extends Event implements Cancellable {

    private final Block block;
    private final Player player;
    private final boolean instaBreak;

    public BlockDamageEvent(Block block, Player player) {
        this(block, player, false);
    }

    /** instaBreak: the block breaks on this first hit, as an instantly-breakable block does. */
    public BlockDamageEvent(Block block, Player player, boolean instaBreak) {
        this.block = block;
        this.player = player;
        this.instaBreak = instaBreak;
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean getInstaBreak() {
        return instaBreak;
    }
}

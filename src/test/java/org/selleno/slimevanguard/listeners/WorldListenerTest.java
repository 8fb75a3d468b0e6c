/*
 * Fires world events through the plug-in's listeners and checks what comes back: whether the
 * returned event is cancelled or has a changed current, and what players are told. The cooldown
 * tests fire one event twice with no ticks between. The roof test teleports the player, then moves
 * them. The redstone test lowers the allowed rate before firing.
 */
package org.selleno.slimevanguard.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;

/** World guards (WorldListener) and the redstone limiter. */
class WorldListenerTest extends ServerTestBase {

    /**
     * Every call reuses the block at 0, 70, 0 of the named world. It overwrites whatever type the
     * previous call set there, then right-clicks it.
     */
    private boolean clickCancelled(Player player, String world, Material type) {
        Block block = world(world).getBlockAt(0, 70, 0);
        block.setType(type);
        return call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block)).isCancelled();
    }

    @Test
    void portalCooldownCancelsTheSecondUse() {
        Player player = join("Traveller");
        assertFalse(call(new PlayerPortalEvent(player)).isCancelled());
        // No ticks pass between the two uses, so the second falls inside the 5-second cooldown.
        assertTrue(call(new PlayerPortalEvent(player)).isCancelled());
        assertTrue(told(player, "You must wait 5 seconds before using a portal again."));
    }

    @Test
    void bedsOutsideTheOverworldAndAnchorsOutsideTheNetherAreBlocked() {
        Player player = join("Bomber");
        assertTrue(clickCancelled(player, "world_nether", Material.RED_BED));
        assertTrue(told(player, "Bed explosions are disabled in this world!"));
        assertTrue(clickCancelled(player, "world_the_end", Material.RED_BED));
        assertFalse(clickCancelled(player, "world", Material.RED_BED));
        assertTrue(clickCancelled(player, "world", Material.RESPAWN_ANCHOR));
        assertFalse(clickCancelled(player, "world_nether", Material.RESPAWN_ANCHOR));
    }

    @Test
    void pearlCooldownCancelsTheSecondThrow() {
        Player player = join("Thrower");
        assertFalse(call(new ProjectileLaunchEvent(new EnderPearl(player))).isCancelled());
        // Again no ticks pass between, so the second throw is inside the 3-second cooldown.
        assertTrue(call(new ProjectileLaunchEvent(new EnderPearl(player))).isCancelled());
        assertTrue(told(player, "You must wait 3 seconds before throwing another ender pearl."));
    }

    @Test
    void netherRoofMovesThePlayerDownToASafeSpot() {
        World nether = world("world_nether");
        Player player = join("Roofer");
        ticks(20);
        nether.getBlockAt(1, 100, 0).setType(Material.NETHERRACK);
        player.teleport(new Location(nether, 0.5, 127, 0.5));

        // The move lands in column x 1, z 0. The expected y of 101 is one above the netherrack at
        // y 100 in that column, and the yaw of 45 is taken from the move's target.
        player.move(new Location(nether, 1.5, 128.5, 0.5, 45f, 10f));
        assertEquals(101, player.getLocation().getY());
        assertEquals(45f, player.getLocation().getYaw());
        assertTrue(told(player, "You are not allowed above the nether roof!"));

        // Walking on a bedrock roof from 123 up to max-y ends under it, not on top of it.
        for (int y = 123; y <= 127; y++) {
            nether.getBlockAt(1, y, 0).setType(Material.BEDROCK);
        }
        player.teleport(new Location(nether, 1.5, 128, 0.5));
        // Both ends of this move sit at y 128, so y 128 itself must already count as above the
        // roof.
        player.move(new Location(nether, 1.5, 128, 0.7));
        assertEquals(101, player.getLocation().getY());
    }

    @Test
    void redstoneOverTheRateIsHeldAndOpsAlertedOnce() {
        set("settings.redstone-protection.max-redstone-changes-per-second", 2);
        Player admin = op("Admin");
        Block wire = world("world").getBlockAt(20, 64, 20);

        for (int i = 0; i < 2; i++) {
            // Two changes per second are allowed, so the first two keep their new current of 15.
            assertEquals(15, call(new BlockRedstoneEvent(wire, 0, 15)).getNewCurrent());
        }
        // The third change is over the rate and is held at its old current, 0 here. The fourth,
        // from 15 to 0, is held at its old current of 15.
        assertEquals(0, call(new BlockRedstoneEvent(wire, 0, 15)).getNewCurrent());
        assertEquals(15, call(new BlockRedstoneEvent(wire, 15, 0)).getNewCurrent());
        // Block 20, 20 lies in chunk (1, 1), since 20 >> 4 is 1. The alert names rate 3, from the
        // first held change, and reaches the op only once even though two changes were held.
        assertEquals(1, admin.getMessages().stream()
                .filter(message -> message.contains("High redstone activity in world at chunk (1, 1) - Rate: 3/s")).count());
    }
}

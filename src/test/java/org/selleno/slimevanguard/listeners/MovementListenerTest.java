/*
 * Moves one joined player through the world to check fly and speed detection. Staying in the air
 * too long, or covering too much ground between moves, sends the player back to the last good spot
 * and adds points. Setup waits 20 ticks so the new-player freeze has ended, and sets thresholds of
 * 1 so a single bad move is flagged. Creative mode, allowed flight, ladders, falling, levitation,
 * the speed effect and riding are all expected to go unflagged.
 */
package org.selleno.slimevanguard.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;
import org.selleno.slimevanguard.data.ViolationType;

/** The stand-in world is solid below y 64, so a player at y 64 stands on the ground. */
class MovementListenerTest extends ServerTestBase {

    private World world;
    private Player player;

    @BeforeEach
    void joinUnfrozen() {
        set("settings.anti-fly.max-air-ticks", 2);
        set("settings.anti-fly.violation-threshold", 1);
        set("settings.anti-speed.violation-threshold", 1);
        world = world("world");
        player = join("Mover");
        // 20 ticks end the freeze that new players get on joining.
        ticks(20);
    }

    private void rise(double x) {
        // Leaves the ground at 64.5, then climbs from 66 to 68: four moves off the ground, against
        // max-air-ticks of 2 set above.
        player.move(new Location(world, x, 64.5, 0.5));
        for (int y = 66; y <= 68; y++) {
            player.move(new Location(world, x, y, 0.5));
        }
    }

    @Test
    void longAirTimeTeleportsBackToTheLastGroundSpot() {
        player.move(new Location(world, 1.5, 64, 0.5));
        rise(1.5);

        // Sent back to (1.5, 64), the last spot on the ground, with 15 fly points.
        assertEquals(64, player.getLocation().getY());
        assertEquals(1.5, player.getLocation().getX());
        assertEquals(15, points(player, ViolationType.FLY));
    }

    @Test
    void fastMovesTeleportBack() throws Exception {
        player.move(new Location(world, 1.5, 64, 0.5));
        // 100 blocks stay over 15 b/s however late the sleep ends on a loaded machine, up to 6 s.
        Thread.sleep(150);
        player.move(new Location(world, 101.5, 64, 0.5));

        assertEquals(1.5, player.getLocation().getX());
        // Teleported back to x 1.5, with 12 speed points.
        assertEquals(12, points(player, ViolationType.SPEED));
    }

    @Test
    void exemptStatesAreNeverFlagged() throws Exception {
        player.setGameMode(GameMode.CREATIVE);
        rise(0.5);
        player.setGameMode(GameMode.SURVIVAL);
        player.setAllowFlight(true);
        rise(0.5);
        player.setAllowFlight(false);
        // Climbing a ladder, falling and levitating are not flying.
        for (int y = 64; y <= 68; y++) {
            world.setTypeAt(2, y, 0, Material.LADDER);
        }
        rise(2.5);
        player.teleport(new Location(world, 0.5, 80, 0.5));
        for (int y = 79; y >= 70; y--) {
            // Dropping one block per move from 80 to 70 counts as falling, not flying.
            player.move(new Location(world, 0.5, y, 0.5));
        }
        player.addPotionEffect(PotionEffectType.LEVITATION);
        rise(0.5);
        assertEquals(0, points(player, ViolationType.FLY));

        player.teleport(new Location(world, 0.5, 64, 0.5));
        player.addPotionEffect(PotionEffectType.SPEED);
        player.move(new Location(world, 1.5, 64, 0.5));
        Thread.sleep(150);
        player.move(new Location(world, 101.5, 64, 0.5));
        Player rider = join("Rider");
        ticks(20);
        // The rider is mounted on a zombie before the same fast move is repeated.
        world.spawnEntity(rider.getLocation(), EntityType.ZOMBIE).addPassenger(rider);
        rider.move(new Location(world, 1.5, 64, 0.5));
        Thread.sleep(150);
        rider.move(new Location(world, 101.5, 64, 0.5));
        assertEquals(0, points(player, ViolationType.SPEED) + points(rider, ViolationType.SPEED));
    }
}

/*
 * Spawns entities at one spot and checks the per-chunk entity cap. Spawns past the cap are refused
 * and operators are told. Excluded types always spawn, a configured exclusion list replaces the
 * default one, and players always spawn.
 */
package org.selleno.slimevanguard.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;

class EntityLimitListenerTest extends ServerTestBase {

    @Test
    void fullChunkRefusesSpawnsAndAlertsOps() {
        set("settings.entity-limiter.max-entities-per-chunk", 2);
        Player admin = op("Admin");
        World world = world("world");
        Location spot = new Location(world, 40, 64, 40);

        world.spawnEntity(spot, EntityType.ZOMBIE);
        world.spawnEntity(spot, EntityType.ZOMBIE);
        world.spawnEntity(spot, EntityType.ZOMBIE);
        world.spawnEntity(spot, EntityType.ITEM);
        world.spawnEntity(spot, EntityType.ITEM_FRAME);

        // x and z of 40 fall in chunk 2, since 40 / 16 rounds down to 2. The first two zombies
        // fill the cap, so the third zombie and the item are refused while the item frame still
        // spawns, leaving 3 entities.
        assertEquals(3, world.getEntities().size());
        assertTrue(told(admin, "Entity limit reached in world at chunk (2, 2) - 2/2 entities. Blocked: ZOMBIE"));
        assertTrue(told(admin, "Blocked: ITEM"));
    }

    @Test
    void configuredExclusionsReplaceTheDefaultsButKeepPlayers() {
        set("settings.entity-limiter.max-entities-per-chunk", 1);
        set("settings.entity-limiter.excluded-types", List.of(" zombie ", "dragon"));
        World world = world("world");
        Location spot = new Location(world, 40, 64, 40);

        // With a cap of 1, zombies are excluded through a trimmed, case-insensitive name and
        // always spawn. The item frame, no longer excluded, takes the one slot, so the painting is
        // refused, and the player spawns regardless.
        world.spawnEntity(spot, EntityType.ZOMBIE);
        world.spawnEntity(spot, EntityType.ITEM_FRAME);
        world.spawnEntity(spot, EntityType.ZOMBIE);
        world.spawnEntity(spot, EntityType.PAINTING);
        world.spawnEntity(spot, EntityType.PLAYER);

        assertEquals(List.of(EntityType.ZOMBIE, EntityType.ITEM_FRAME, EntityType.ZOMBIE, EntityType.PLAYER),
                world.getEntities().stream().map(entity -> entity.getType()).toList());
    }
}

/*
 * Has a player hit zombies placed along the z axis from the fighter's spawn and checks reach and
 * killaura handling. Hits beyond reach are cancelled, while hits from behind or too many per
 * second are flagged. Points and operator alerts appear only once a violation threshold is met.
 * Thresholds are lowered to 2, so two bad hits are enough to flag.
 */
package org.selleno.slimevanguard.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;
import org.selleno.slimevanguard.data.ViolationType;

/** The fighter stands at spawn (0.5, 64, 0.5) facing +z. */
class CombatListenerTest extends ServerTestBase {

    private Entity zombieAt(double z) {
        // Keeping x at 0.5 puts the target straight ahead or straight behind the fighter, so z
        // alone sets the gap.
        return world("world").spawnEntity(new Location(world("world"), 0.5, 64, z), EntityType.ZOMBIE);
    }

    private boolean hitCancelled(Player player, Entity target) {
        return call(new EntityDamageByEntityEvent(player, target)).isCancelled();
    }

    @Test
    void reachCancelsFarHitsAndFlagsAtTheThreshold() {
        set("settings.anti-reach.violation-threshold", 2);
        Player admin = op("Admin");
        Player fighter = join("Fighter");
        // 8 blocks ahead of the fighter at z 0.5.
        Entity far = zombieAt(8.5);

        assertTrue(hitCancelled(fighter, far));
        // The first far hit is cancelled but stays under the threshold of 2, so no points yet; the
        // second adds 10.
        assertEquals(0, points(fighter, ViolationType.REACH));
        assertTrue(hitCancelled(fighter, far));
        assertEquals(10, points(fighter, ViolationType.REACH));
        assertTrue(told(admin, "Fighter was flagged for REACH HACK (distance: 8.16 blocks, target: ZOMBIE"));
    }

    @Test
    void killauraFlagsHitsBehindThePlayer() {
        set("settings.anti-killaura.violation-threshold", 2);
        Player admin = op("Admin");
        Player fighter = join("Fighter");
        // 2 blocks behind a fighter facing +z.
        Entity behind = zombieAt(-1.5);

        // A hit from behind is not cancelled, only counted toward killaura.
        assertFalse(hitCancelled(fighter, behind));
        hitCancelled(fighter, behind);
        // Two hits from behind meet the threshold and flag once, giving 20 points with a CPS of 2.
        assertEquals(20, points(fighter, ViolationType.KILLAURA));
        assertTrue(told(admin, "Fighter was flagged for KILLAURA (CPS: 2, violations: 2)"));
    }

    @Test
    void cleanHitsUndoSuspicionAndFastClicksAddIt() {
        set("settings.anti-reach.violation-threshold", 2);
        set("settings.anti-killaura.violation-threshold", 2);
        Player fighter = join("Fighter");
        Entity far = zombieAt(8.5);
        Entity near = zombieAt(2.5);

        hitCancelled(fighter, far);
        // This clean hit undoes the first far hit, so the second far hit starts the count again
        // and no reach points are given.
        assertFalse(hitCancelled(fighter, near));
        hitCancelled(fighter, far);
        assertEquals(0, points(fighter, ViolationType.REACH));

        // Three hits so far, all within the last second.
        set("settings.anti-killaura.max-cps", 5);
        hitCancelled(fighter, near);
        hitCancelled(fighter, near);
        assertEquals(0, points(fighter, ViolationType.KILLAURA));
        hitCancelled(fighter, near);
        hitCancelled(fighter, near);
        // With max-cps 5, hits four and five stay within the limit. Hits six and seven go over it,
        // two violations that meet the threshold and give 20 points.
        assertEquals(20, points(fighter, ViolationType.KILLAURA));
    }
}

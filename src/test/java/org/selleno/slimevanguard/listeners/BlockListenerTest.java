/*
 * Fires block break, damage and place events at blocks on the row y 64, z 0 and checks what the
 * plug-in does with them. The checks cover which events it cancels, what alerts operators get and
 * how many violation points are added. They also cover the side effects: kicking a nuker and
 * emptying the hand used for a blocked placement. Tests change the config partway through to show
 * how limits, thresholds, the blocked-block list and the on/off switch change the outcome.
 */
package org.selleno.slimevanguard.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;
import org.selleno.slimevanguard.data.ViolationType;

class BlockListenerTest extends ServerTestBase {

    /**
     * Each x gives a separate block, so successive events never reuse one.
     */
    private Block block(int x, Material type) {
        Block block = world("world").getBlockAt(x, 64, 0);
        block.setType(type);
        return block;
    }

    private boolean breakCancelled(Player player, int x) {
        return call(new BlockBreakEvent(block(x, Material.AIR), player)).isCancelled();
    }

    @Test
    void nukerCancelsBreaksPastTheLimitAndKicksWhenSet() {
        set("settings.anti-fastbreak.enabled", false);
        set("settings.anti-nuker.max-breaks-per-second", 2);
        set("settings.anti-nuker.violation-action", "KICK");
        Player admin = op("Admin");
        Player miner = join("Miner");

        // Fast-break is switched off above, so only the per-second count decides. With a limit of
        // 2, the third break within the second goes over it and is reported as breaks/sec 3, max
        // 2.
        assertFalse(breakCancelled(miner, 1));
        assertFalse(breakCancelled(miner, 2));
        assertTrue(breakCancelled(miner, 3));
        assertTrue(told(admin, "Miner was flagged for NUKER (breaks/sec: 3, max: 2)"));
        // One nuker flag is worth 25 points, and the KICK action takes the miner offline with the
        // message below.
        assertEquals(25, points(miner, ViolationType.NUKER));
        assertFalse(miner.isOnline());
        assertEquals("[SlimeVanguard] You have been kicked for using Nuker.", miner.getKickMessage());
    }

    @Test
    void fastBreakCancelsQuickBreaksAndFlagsEveryThresholdth() throws Exception {
        set("settings.anti-fastbreak.violation-threshold", 2);
        // Long enough that a loaded machine still breaks "too quickly".
        set("settings.anti-fastbreak.min-break-time-ms", 60000);
        Player admin = op("Admin");
        Player miner = join("Miner");

        call(new BlockDamageEvent(block(1, Material.STONE), miner));
        // With a threshold of 2, this first too-quick break is cancelled without an alert. The
        // second one reaches the threshold, alerts the operator and adds 10 points.
        assertTrue(breakCancelled(miner, 1));
        assertFalse(told(admin, "FAST BREAK"));
        call(new BlockDamageEvent(block(2, Material.STONE), miner));
        assertTrue(breakCancelled(miner, 2));
        assertTrue(told(admin, "Miner was flagged for FAST BREAK"));
        assertEquals(10, points(miner, ViolationType.FAST_BREAK));

        set("settings.anti-fastbreak.min-break-time-ms", 50);
        call(new BlockDamageEvent(block(3, Material.STONE), miner));
        // 80 ms of waiting against a 50 ms minimum, so this break counts as slow enough.
        Thread.sleep(80);
        assertFalse(breakCancelled(miner, 3));
        set("settings.anti-fastbreak.min-break-time-ms", 60000);
        // Nothing to time: no damage event (as in creative mode), or an insta-break.
        assertFalse(breakCancelled(miner, 4));
        // true as the third argument marks the damage as an insta-break.
        call(new BlockDamageEvent(block(5, Material.STONE), miner, true));
        assertFalse(breakCancelled(miner, 5));
    }

    @Test
    void illegalPlacementIsCancelledAndTheHandCleared() {
        Player builder = join("Builder");
        builder.getInventory().setItemInMainHand(new ItemStack(Material.COMMAND_BLOCK, 3));

        assertTrue(call(new BlockPlaceEvent(block(2, Material.COMMAND_BLOCK), builder)).isCancelled());
        // The whole 3-item stack is taken, not just one item.
        assertEquals(Material.AIR, builder.getInventory().getItemInMainHand().getType());
        assertTrue(told(builder, "You cannot place COMMAND_BLOCK!"));
        assertEquals(10, points(builder, ViolationType.ILLEGAL_PLACEMENT));
    }

    @Test
    void placementFollowsTheConfiguredListAndSwitch() {
        Player builder = join("Builder");
        builder.getInventory().setItemInOffHand(new ItemStack(Material.STONE, 5));
        set("settings.anti-illegal-placement.blocked-blocks", List.of(" stone ", "NO_SUCH_BLOCK"));

        // " stone " matches STONE, so names are trimmed and compared without case, and the unknown
        // name does not stop the valid one from applying. With the main hand empty, the off-hand
        // stack is the one cleared.
        assertTrue(call(new BlockPlaceEvent(block(1, Material.STONE), builder)).isCancelled());
        assertEquals(Material.AIR, builder.getInventory().getItemInOffHand().getType());
        // Bedrock passes while the configured list is in force, so that list replaces the defaults
        // rather than adding to them.
        assertFalse(call(new BlockPlaceEvent(block(2, Material.BEDROCK), builder)).isCancelled());

        set("settings.anti-illegal-placement.blocked-blocks", List.of());
        // An empty list falls back to the defaults, which refuse bedrock again.
        assertTrue(call(new BlockPlaceEvent(block(3, Material.BEDROCK), builder)).isCancelled());
        set("settings.anti-illegal-placement.enabled", false);
        assertFalse(call(new BlockPlaceEvent(block(4, Material.BEDROCK), builder)).isCancelled());
    }
}

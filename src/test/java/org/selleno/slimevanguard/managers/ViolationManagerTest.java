/*
 * Exercises the violation manager. Configured points per type add up per player and trigger a
 * warning, a kick and then bans. Points decay over time, and operators collect none.
 */
package org.selleno.slimevanguard.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;
import org.selleno.slimevanguard.data.PlayerData;
import org.selleno.slimevanguard.data.ViolationType;

class ViolationManagerTest extends ServerTestBase {

    @Test
    void pointsEscalateFromWarningToBan() throws Exception {
        set("settings.violation-manager.points.speed", 15);
        set("settings.violation-manager.points.reach", 20);
        set("settings.violation-manager.points.killaura", 50);
        ViolationManager violations = plugin.getViolationManager();
        Player admin = op("Admin");
        Player cheater = join("Cheater");

        violations.addViolation(cheater, ViolationType.FLY, "hovering");
        // Each step ticks once before checking, so the reaction is not expected inside
        // addViolation itself.
        ticks(1);
        assertTrue(told(cheater, "Warning: Suspicious activity detected (Fly). Points: 15"));
        assertTrue(told(admin, "Cheater flagged for Fly [15 pts] - hovering"));

        // The total is now 30 (fly 15 plus speed 15), and the player is kicked.
        violations.addViolation(cheater, ViolationType.SPEED, "x");
        ticks(1);
        assertFalse(cheater.isOnline());
        assertTrue(cheater.getKickMessage().contains("kicked for suspicious activity"));

        // Points still add after the kick; 50 in total gives a 60-minute temporary ban.
        violations.addViolation(cheater, ViolationType.REACH, "x");
        ticks(1);
        assertTrue(cheater.getKickMessage().contains("temporarily banned for 60 minutes"));
        assertTrue(violations.isAutoBanned(cheater.getUniqueId()));

        // Killaura's 50 brings the total to 100, a permanent ban, shown by a ban expiry of 0 and
        // by the log line.
        violations.addViolation(cheater, ViolationType.KILLAURA, "x");
        ticks(1);
        assertTrue(cheater.getKickMessage().contains("permanently banned"));
        assertEquals(0, violations.getPlayerData(cheater).getBanExpiryTimestamp());
        waitFor(() -> todayLog().contains("Permanently banned (total points: 100)"));
        // The database shows the ban flag and one violations row per addViolation call, four here.
        waitFor(() -> "1".equals(query("SELECT banned FROM player_data WHERE name = 'Cheater'"))
                && "4".equals(query("SELECT COUNT(*) FROM violations")));
    }

    @Test
    void decayLowersEachTypeAndDropsEmptyOnes() throws Exception {
        set("settings.violation-manager.points.fly", 5);
        set("settings.violation-manager.points.speed", 2);
        Player player = join("Steve");
        plugin.getViolationManager().addViolation(player, ViolationType.FLY, "x");
        plugin.getViolationManager().addViolation(player, ViolationType.SPEED, "x");
        PlayerData data = plugin.getViolationManager().getPlayerData(player);

        // 6000 ticks are 5 minutes at 20 ticks a second; one tick short of that, nothing has
        // decayed.
        ticks(5999);
        assertEquals(5, data.getViolationPoints(ViolationType.FLY));
        ticks(1);
        // Both types lose 2. Fly goes from 5 to 3, and speed from 2 to 0, after which its entry is
        // removed rather than kept at zero.
        waitFor(() -> data.getViolationPoints(ViolationType.FLY) == 3);
        assertNull(data.getViolations().get(ViolationType.SPEED));
    }

    @Test
    void operatorsAreNeverFlagged() {
        Player admin = op("Admin");
        Block block = world("world").getBlockAt(1, 64, 1);
        block.setType(Material.BEDROCK);

        // Placing bedrock and chatting a web address both pass for an operator, and even a direct
        // addViolation adds no points.
        assertFalse(call(new BlockPlaceEvent(block, admin)).isCancelled());
        assertFalse(call(new AsyncPlayerChatEvent(admin, "www.example.com")).isCancelled());
        plugin.getViolationManager().addViolation(admin, ViolationType.FLY, "x");
        assertEquals(0, plugin.getViolationManager().getPlayerData(admin).getTotalViolationPoints());
    }
}

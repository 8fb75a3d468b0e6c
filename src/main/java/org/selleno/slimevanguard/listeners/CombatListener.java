package org.selleno.slimevanguard.listeners;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.ViolationType;

/**
 * Anti-Reach and Anti-KillAura: monitors attacks for impossible reach and
 * inconsistent targeting patterns. Per-player state is kept in concurrent
 * data structures.
 *
 * <p>Per-player violation counters auto-decay on safe hits, and alerts
 * are only broadcast when a violation threshold is reached.</p>
 */
public class CombatListener implements Listener {

    private final SlimeVanguard plugin;

    /**
     * Count of out-of-range hits per player. Each cancelled hit adds 1, each in-range hit takes 1
     * off, and raising a flag resets it to 0.
     */
    private final ConcurrentHashMap<UUID, Integer> reachViolations = new ConcurrentHashMap<>();
    /**
     * Millisecond timestamps of each player's recent hits, oldest at the head. Every hit trims
     * this to the last second, so its size is the current CPS.
     */
    private final ConcurrentHashMap<UUID, ConcurrentLinkedDeque<Long>> hitTimestamps = new ConcurrentHashMap<>();
    /**
     * Follows the same rules as the reach counter: suspicious hits add 1, clean hits take 1 off,
     * and a flag resets it to 0.
     */
    private final ConcurrentHashMap<UUID, Integer> killauraViolations = new ConcurrentHashMap<>();

    public CombatListener(SlimeVanguard plugin) {
        this.plugin = plugin;
    }

    /**
     * Hits already cancelled by earlier listeners are not measured. The reach check may cancel
     * this event itself.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) return;
        Player player = (Player) event.getDamager();
        // Operators are never measured, so they never gain counters or timestamps.
        if (player.isOp()) return;

        Entity target = event.getEntity();

        // Both checks run on every hit. A hit cancelled for reach is still recorded for CPS and
        // angle.
        handleAntiReach(player, target, event);
        handleAntiKillAura(player, target, event);
    }

    /**
     * Anti-Reach: check if the distance between the attacker's eye location
     * and the target entity exceeds the configured maximum reach distance.
     * Out-of-range hits are cancelled; the player is flagged once the
     * violation threshold is reached. Legitimate hits decay the counter by 1.
     */
    private void handleAntiReach(Player player, Entity target, EntityDamageByEntityEvent event) {
        boolean enabled = plugin.getConfig().getBoolean("settings.anti-reach.enabled", true);
        if (!enabled) return;

        double maxReachDistance = plugin.getConfig().getDouble("settings.anti-reach.max-reach-distance", 4.5);
        int violationThreshold = plugin.getConfig().getInt("settings.anti-reach.violation-threshold", 5);

        UUID uuid = player.getUniqueId();
        Location eyeLocation = player.getEyeLocation();
        Location targetLocation = target.getLocation();

        // Location.distance throws for locations in different worlds, so those hits are left
        // unchecked.
        if (!eyeLocation.getWorld().equals(targetLocation.getWorld())) return;

        // Measured from the attacker's eyes to the target's base location, not to its hitbox. With
        // the default 4.5, a hit at 4.51 blocks is cancelled.
        double distance = eyeLocation.distance(targetLocation);

        if (distance > maxReachDistance) {
            // Cancel the hit
            event.setCancelled(true);

            int currentViolations = reachViolations.getOrDefault(uuid, 0) + 1;
            reachViolations.put(uuid, currentViolations);

            // With the default threshold of 5, a flag needs a net five out-of-range hits. Each
            // in-range hit in between undoes one of them.
            if (currentViolations >= violationThreshold) {
                // Teleport player to their current location
                player.teleport(player.getLocation());

                String entityTypeName = target.getType().name();
                String alertMessage = plugin.colorize(
                        "&c[SlimeVanguard] &e" + player.getName() + " &fwas flagged for &cREACH HACK &f("
                                + "distance: &e" + String.format("%.2f", distance) + " blocks&f, "
                                + "target: &e" + entityTypeName + "&f, "
                                + "violations: &c" + currentViolations + "&f)");

                alertAdmins(alertMessage);

                String details = "Distance: " + String.format("%.2f", distance) + " blocks (max: " + maxReachDistance
                        + "), Target: " + entityTypeName + ", Violations: " + currentViolations;
                if (plugin.getViolationManager() != null) {
                    plugin.getViolationManager().addViolation(player, ViolationType.REACH, details);
                }

                // Reset violation counter after flagging
                reachViolations.put(uuid, 0);
            }
        } else {
            // Legitimate hit: decay the violation counter by 1
            int current = reachViolations.getOrDefault(uuid, 0);
            // Keeps the counter from going below zero.
            if (current > 0) {
                reachViolations.put(uuid, current - 1);
            }
        }
    }

    /**
     * Anti-KillAura: flag angle-inconsistent or rapid attacks.
     *
     * <p>Detects two types of KillAura behaviour:</p>
     * <ol>
     *   <li><b>Angle inconsistency</b> — the angle between the player's facing
     *       direction and the target exceeds the configured maximum
     *       (default 90°).</li>
     *   <li><b>High CPS</b> — the number of hits within the last second
     *       exceeds the configured maximum (default 16).</li>
     * </ol>
     *
     * <p>Requires multiple suspicious events before flagging (violation
     * threshold).</p>
     */
    private void handleAntiKillAura(Player player, Entity target, EntityDamageByEntityEvent event) {
        boolean enabled = plugin.getConfig().getBoolean("settings.anti-killaura.enabled", true);
        if (!enabled) return;

        double maxHitAngle = plugin.getConfig().getDouble("settings.anti-killaura.max-hit-angle", 90.0);
        int violationThreshold = plugin.getConfig().getInt("settings.anti-killaura.violation-threshold", 8);
        int maxCps = plugin.getConfig().getInt("settings.anti-killaura.max-cps", 16);

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        boolean suspicious = false;

        // --- Check 1: Hit angle consistency ---
        Location eyeLocation = player.getEyeLocation();
        Vector facingDirection = eyeLocation.getDirection().normalize();
        Vector directionToTarget = target.getLocation().toVector()
                .subtract(eyeLocation.toVector()).normalize();

        // Normalizing a zero offset gives NaN components, which makes this test false. The angle
        // check is then skipped when the eyes and the target's base coincide.
        if (directionToTarget.lengthSquared() > 0.001) {
            double dotProduct = facingDirection.dot(directionToTarget);
            // Rounding can push the dot product just past ±1, and acos returns NaN there.
            dotProduct = Math.max(-1.0, Math.min(1.0, dotProduct));
            double angleDegrees = Math.toDegrees(Math.acos(dotProduct));

            // A target straight behind gives 180° and is flagged. A target exactly to the side
            // gives 90°, which does not exceed the default.
            if (angleDegrees > maxHitAngle) {
                suspicious = true;
            }
        }

        // --- Check 2: CPS (clicks per second) ---
        ConcurrentLinkedDeque<Long> timestamps = hitTimestamps.computeIfAbsent(uuid,
                k -> new ConcurrentLinkedDeque<>());

        // Record this hit
        timestamps.addLast(now);

        // Remove entries older than 1 second
        while (!timestamps.isEmpty() && timestamps.peekFirst() != null
                && (now - timestamps.peekFirst()) > 1000) {
            timestamps.pollFirst();
        }

        // The window keeps hits up to exactly 1000 ms old, including this one. With the default
        // 16, the 17th hit within one second is suspicious.
        int currentCps = timestamps.size();
        if (currentCps > maxCps) {
            suspicious = true;
        }

        // --- Violation handling ---
        if (suspicious) {
            // A hit that fails both checks still adds only 1.
            int currentViolations = killauraViolations.getOrDefault(uuid, 0) + 1;
            killauraViolations.put(uuid, currentViolations);

            if (currentViolations >= violationThreshold) {
                // The alert reports the CPS even when only the angle check fired.
                String alertMessage = plugin.colorize(
                        "&c[SlimeVanguard] &e" + player.getName() + " &fwas flagged for &cKILLAURA &f("
                                + "CPS: &e" + currentCps + "&f, "
                                + "violations: &c" + currentViolations + "&f)");

                alertAdmins(alertMessage);

                String details = "CPS: " + currentCps + " (max: " + maxCps + "), "
                        + "Violations: " + currentViolations + ", "
                        + "Target: " + target.getType().name();
                if (plugin.getViolationManager() != null) {
                    plugin.getViolationManager().addViolation(player, ViolationType.KILLAURA, details);
                }

                // Reset violation counter after flagging
                killauraViolations.put(uuid, 0);
            }
        } else {
            // Legitimate hit: decay the violation counter by 1
            int current = killauraViolations.getOrDefault(uuid, 0);
            if (current > 0) {
                killauraViolations.put(uuid, current - 1);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Clearing all per-player state on quit keeps the maps bounded by online players. A
        // rejoining player starts from zero.
        reachViolations.remove(uuid);
        hitTimestamps.remove(uuid);
        killauraViolations.remove(uuid);
    }

    /**
     * Alert all online operators, players with the alerts permission and the
     * console with a formatted message.
     *
     * @param message the alert message to broadcast
     */
    private void alertAdmins(String message) {
        // Operators receive the alert even without the permission, and the console always receives
        // it.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isOp() || online.hasPermission("slimevanguard.alerts")) {
                online.sendMessage(message);
            }
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }
}

/*
 * Watches block breaks, block damage and block placements by non-op players and runs three checks
 * on them. Break events go through the per-second break-rate check first and then, if that did not
 * cancel the break, through the break-speed check, which measures from the start time that
 * onBlockDamage records. Placements are checked against a list of forbidden materials. Flagged
 * actions are cancelled, announced to staff through alertAdmins and recorded with the plugin's
 * violation manager. The three per-player maps are cleared when the player quits.
 */
package org.selleno.slimevanguard.listeners;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.ViolationType;

/**
 * Handles Anti-Nuker, Anti-FastBreak, and Anti-IllegalPlacement detections.
 */
public class BlockListener implements Listener {

    /**
     * Supplies config values, colour translation and the violation manager; every check reads
     * plugin.getConfig() again on each event.
     */
    private final SlimeVanguard plugin;

    /**
     * Per-player break timestamps for Anti-Nuker sliding window.
     * Key: player UUID, Value: deque of break timestamps (ms)
     */
    private final ConcurrentHashMap<UUID, ConcurrentLinkedDeque<Long>> breakTimestamps
            = new ConcurrentHashMap<>();

    /**
     * Tracks break start time per player for Anti-FastBreak.
     * Key: player UUID, Value: epoch ms when block damage started
     */
    private final ConcurrentHashMap<UUID, Long> breakStartTimes = new ConcurrentHashMap<>();

    /**
     * Tracks accumulated FastBreak violations per player before notifying admins.
     */
    private final ConcurrentHashMap<UUID, Integer> fastBreakViolations = new ConcurrentHashMap<>();

    public BlockListener(SlimeVanguard plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------------------------
    // Event handlers
    // -------------------------------------------------------------------------

    /**
     * Handles block break events: Anti-Nuker and Anti-FastBreak.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Operators skip both break checks, so they add no break timestamps and leave no
        // fast-break counts.
        Player player = event.getPlayer();
        if (player.isOp()) {
            return;
        }

        // --- Anti-Nuker ---
        handleAntiNuker(player, event);

        // --- Anti-FastBreak (check at break time during damage tracking) ---
        if (!event.isCancelled()) {
            // The break-speed check runs only when the rate check left the break uncancelled; a
            // break it cancelled keeps its damage start time stored until the next damage event or
            // quit overwrites or removes it.
            handleAntiFastBreak(player, event);
        }
    }

    /**
     * Tracks block damage start time for Anti-FastBreak calculations.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        // Operators never get a start time, so their breaks are never timed.
        Player player = event.getPlayer();
        if (player.isOp()) {
            return;
        }
        // While the check is disabled no start times are stored; handleAntiFastBreak reads the
        // same flag and returns early.
        if (!plugin.getConfig().getBoolean("settings.anti-fastbreak.enabled", true)) {
            return;
        }

        // An insta-break (an instantly-breakable block) takes no time, so it is not timed and its
        // break is not checked.
        if (event.getInstaBreak()) {
            breakStartTimes.remove(player.getUniqueId());
            return;
        }

        // Each new damage start overwrites the previous one, so the elapsed time is always
        // measured from the most recent block the player began to damage.
        breakStartTimes.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Handles block place events: Anti-IllegalPlacement.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) {
            return;
        }

        handleAntiIllegalPlacement(player, event);
    }

    // -------------------------------------------------------------------------
    // Anti-Nuker
    // -------------------------------------------------------------------------

    private void handleAntiNuker(Player player, BlockBreakEvent event) {
        if (!plugin.getConfig().getBoolean("settings.anti-nuker.enabled", true)) {
            return;
        }

        // Defaults apply when the keys are missing: 25 breaks per second and the CANCEL action.
        int maxBreaksPerSecond = plugin.getConfig().getInt("settings.anti-nuker.max-breaks-per-second", 25);
        String violationAction = plugin.getConfig().getString("settings.anti-nuker.violation-action", "CANCEL");

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Get or create the break timestamp deque
        ConcurrentLinkedDeque<Long> timestamps = breakTimestamps
                .computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());

        // Add current break time
        timestamps.addLast(now);

        // Remove entries older than 1 second (sliding window)
        while (!timestamps.isEmpty() && timestamps.peekFirst() != null
                && ((now - timestamps.peekFirst()) > 1000L)) {
            timestamps.pollFirst();
        }

        // The current break is added before pruning, so it counts in its own window; an entry
        // exactly 1000 ms old is kept, because only entries older than that are removed. Cancelled
        // breaks stay in the deque too, so a fast burst keeps being flagged until it slows down.
        int breaksInLastSecond = timestamps.size();

        // With the default limit of 25, the 26th break inside one second gives a count of 26 > 25
        // and is cancelled, as is every later break while the window stays above 25.
        if (breaksInLastSecond > maxBreaksPerSecond) {
            // Cancel the block break
            event.setCancelled(true);

            // Notify admins
            String alertMessage = plugin.colorize(
                    "&c[SlimeVanguard] &e" + player.getName() + " &fwas flagged for &cNUKER "
                            + "&f(breaks/sec: &e" + breaksInLastSecond + "&f, max: &e"
                            + maxBreaksPerSecond + "&f)");
            // The alert is sent for every break above the limit, not once per burst.
            alertAdmins(alertMessage);

            // Record violation
            String details = "Breaks/sec: " + breaksInLastSecond + " (max: " + maxBreaksPerSecond + ")";
            // The violation manager may be null; the alert and cancellation still happen without
            // it.
            if (plugin.getViolationManager() != null) {
                plugin.getViolationManager().addViolation(player, ViolationType.NUKER, details);
            }

            // Action on violation
            if ("KICK".equalsIgnoreCase(violationAction)) {
                // Only the value KICK (in any letter case) kicks; any other value just cancels the
                // break.
                String kickMessage = plugin.getConfig().getString("messages.nuker-kick",
                        "&c[SlimeVanguard] You have been kicked for using Nuker.");
                String coloredKickMessage = plugin.colorize(kickMessage);
                // The message is colourised and then stripped of its colour codes, so the kick
                // screen shows plain text.
                player.kick(Component.text(
                        ChatColor.stripColor(coloredKickMessage)));
            }
        }
    }

    // -------------------------------------------------------------------------
    // Anti-FastBreak
    // -------------------------------------------------------------------------

    private void handleAntiFastBreak(Player player, BlockBreakEvent event) {
        if (!plugin.getConfig().getBoolean("settings.anti-fastbreak.enabled", true)) {
            return;
        }

        // Defaults: a break under 50 ms counts as too fast, and 10 such breaks trigger an alert.
        long minBreakTimeMs = plugin.getConfig().getLong("settings.anti-fastbreak.min-break-time-ms", 50L);
        int violationThreshold = plugin.getConfig().getInt("settings.anti-fastbreak.violation-threshold", 10);

        UUID uuid = player.getUniqueId();
        Long startTime = breakStartTimes.get(uuid);
        // A null start time ends the check early, before the stored start time would be removed.
        if (startTime == null) {
            // No damage event recorded (creative mode or an insta-break), so there is nothing to time
            return;
        }

        // Elapsed time runs from the last damage start to this break; the start time is removed
        // after every timed break, flagged or not, so each damage start times exactly one break.
        long elapsed = System.currentTimeMillis() - startTime;

        // For example, with the 50 ms default a break 30 ms after damage began is cancelled, while
        // one at 50 ms passes.
        if (elapsed < minBreakTimeMs) {
            // Block was broken too quickly
            event.setCancelled(true);

            // The counter is per player and stays in memory until the threshold is reached or the
            // player quits.
            int currentViolations = fastBreakViolations.getOrDefault(uuid, 0) + 1;
            fastBreakViolations.put(uuid, currentViolations);

            // With a threshold of 10, the first nine too-fast breaks are only cancelled silently;
            // the tenth sends an alert, records one FAST_BREAK violation and sets the counter back
            // to 0.
            if (currentViolations >= violationThreshold) {
                String alertMessage = plugin.colorize(
                        "&c[SlimeVanguard] &e" + player.getName() + " &fwas flagged for &cFAST BREAK "
                                + "&f(break time: &e" + elapsed + "ms&f, min: &e" + minBreakTimeMs + "ms&f, "
                                + "violations: &c" + currentViolations + "&f)");
                alertAdmins(alertMessage);

                String details = "Break time: " + elapsed + "ms (min: " + minBreakTimeMs + "ms), Violations: "
                        + currentViolations;
                if (plugin.getViolationManager() != null) {
                    plugin.getViolationManager().addViolation(player, ViolationType.FAST_BREAK, details);
                }

                // Reset counter after notification threshold
                fastBreakViolations.put(uuid, 0);
            }
        }

        // Clean up start time
        breakStartTimes.remove(uuid);
    }

    // -------------------------------------------------------------------------
    // Anti-IllegalPlacement
    // -------------------------------------------------------------------------

    private void handleAntiIllegalPlacement(Player player, BlockPlaceEvent event) {
        // The blocked list is read and parsed again on every placement, so config changes show up
        // on the next placement.
        if (!plugin.getConfig().getBoolean("settings.anti-illegal-placement.enabled", true)) {
            return;
        }

        // Load blocked materials from config
        List<String> blockedBlockNames = plugin.getConfig()
                .getStringList("settings.anti-illegal-placement.blocked-blocks");

        // The built-in list applies only when the config list is empty; a list whose entries all
        // fail to parse leaves the set empty, and then nothing is blocked.
        if (blockedBlockNames.isEmpty()) {
            // Default blocked materials if config is empty
            blockedBlockNames = List.of(
                    "BEDROCK",
                    "BARRIER",
                    "COMMAND_BLOCK",
                    "CHAIN_COMMAND_BLOCK",
                    "REPEATING_COMMAND_BLOCK",
                    "STRUCTURE_BLOCK",
                    "JIGSAW"
            );
        }

        // Build set of blocked materials
        Set<Material> blockedMaterials = new HashSet<>();
        for (String name : blockedBlockNames) {
            try {
                // Names are upper-cased and trimmed before lookup, so "bedrock " matches BEDROCK;
                // unknown names throw and are skipped.
                Material mat = Material.valueOf(name.toUpperCase().trim());
                blockedMaterials.add(mat);
            } catch (IllegalArgumentException ignored) {
                // Material name not found, skip
            }
        }

        // The check compares the type of the placed block, not the item in hand.
        Material placedMaterial = event.getBlockPlaced().getType();

        if (blockedMaterials.contains(placedMaterial)) {
            // Cancel placement
            event.setCancelled(true);

            // Remove item from player's inventory
            ItemStack handItem = player.getInventory().getItemInMainHand();
            // The whole stack is replaced with air, main hand first and then off-hand; if neither
            // hand holds the placed material, nothing is taken.
            if (handItem.getType() == placedMaterial) {
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            } else {
                // Try offhand
                ItemStack offHandItem = player.getInventory().getItemInOffHand();
                if (offHandItem.getType() == placedMaterial) {
                    player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                }
            }

            // Notify admins
            String alertMessage = plugin.colorize(
                    "&c[SlimeVanguard] &e" + player.getName() + " &ftried to place an illegal block: "
                            + "&c" + placedMaterial.name()
                            + " &fat &e" + event.getBlockPlaced().getX()
                            + ", " + event.getBlockPlaced().getY()
                            + ", " + event.getBlockPlaced().getZ()
                            + " &fin &e" + event.getBlockPlaced().getWorld().getName());
            // Staff see the material, coordinates and world; the recorded details below leave out
            // the world.
            alertAdmins(alertMessage);

            // Notify player
            player.sendMessage(plugin.colorize(
                    "&c[SlimeVanguard] &fYou cannot place &c" + placedMaterial.name() + "&f!"));

            // Record violation
            String details = "Attempted to place: " + placedMaterial.name()
                    + " at " + event.getBlockPlaced().getX() + ", "
                    + event.getBlockPlaced().getY() + ", "
                    + event.getBlockPlaced().getZ();
            // The violation is recorded only when the manager exists; cancellation and item
            // removal happen regardless.
            if (plugin.getViolationManager() != null) {
                plugin.getViolationManager().addViolation(player, ViolationType.ILLEGAL_PLACEMENT, details);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Cleanup
    // -------------------------------------------------------------------------

    /**
     * Cleans up per-player data when they disconnect.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clearing all three maps keeps memory from growing and makes sure a returning player
        // starts with an empty window, no start time and a zero fast-break count.
        UUID uuid = event.getPlayer().getUniqueId();
        breakTimestamps.remove(uuid);
        breakStartTimes.remove(uuid);
        fastBreakViolations.remove(uuid);
    }

    // -------------------------------------------------------------------------
    // Alert helper
    // -------------------------------------------------------------------------

    /**
     * Sends an alert message to all players with slimevanguard.alerts permission
     * or OP status, and logs to console.
     *
     * @param message The colored message to send
     */
    private void alertAdmins(String message) {
        // A player receives the alert if they are an operator or have the alerts permission.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isOp() || online.hasPermission("slimevanguard.alerts")) {
                online.sendMessage(message);
            }
        }
        // Every alert is also sent to the console, so there is a record even with no staff online.
        Bukkit.getConsoleSender().sendMessage(message);
    }
}

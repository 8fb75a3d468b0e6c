/*
 * Enforces four world rules for players who are not operators, through Bukkit event handlers: a
 * per-player cooldown on portal travel, a per-player cooldown on ender pearl throws, blocking
 * right-clicks on beds in blocked worlds and on respawn anchors outside the Nether, and
 * teleporting players in the Nether back down when they move above a configured height. Each
 * handler reads its on/off switch and limits from the plugin config on every event rather than
 * caching them. The two cooldown maps hold the last allowed use per player UUID, and the quit
 * handler removes both entries for the leaving player.
 */
package org.selleno.slimevanguard.listeners;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.selleno.slimevanguard.SlimeVanguard;

public class WorldListener implements Listener {

    private final SlimeVanguard plugin;
    /**
     * Time of the last allowed portal use per player, in epoch milliseconds; it is written only
     * when a use passes, so cancelled attempts do not restart the cooldown.
     */
    private final ConcurrentHashMap<UUID, Long> lastPortalUse = new ConcurrentHashMap<>();
    /**
     * Time of the last allowed pearl throw per player, in epoch milliseconds, kept the same way as
     * the portal map.
     */
    private final ConcurrentHashMap<UUID, Long> lastPearlThrow = new ConcurrentHashMap<>();

    public WorldListener(SlimeVanguard plugin) {
        this.plugin = plugin;
    }

    /* ───── Anti Portal Trap (PlayerPortalEvent) ───── */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        Player player = event.getPlayer();

        // Operators skip every check and are never recorded in the cooldown map.
        if (player.isOp()) {
            return;
        }

        boolean enabled = plugin.getConfig().getBoolean("settings.anti-portal-trap.enabled", true);
        if (!enabled) {
            return;
        }

        int cooldownSeconds = plugin.getConfig().getInt("settings.anti-portal-trap.cooldown-seconds", 5);
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // A player with no entry passes and starts the cooldown below.
        Long lastUse = lastPortalUse.get(uuid);
        if (lastUse != null) {
            long elapsed = now - lastUse;
            // The long literal makes the multiplication long, so large second values cannot
            // overflow int; with cooldown-seconds at 0 no non-negative elapsed time is below the
            // limit, so every use passes.
            long cooldownMs = cooldownSeconds * 1000L;

            if (elapsed < cooldownMs) {
                event.setCancelled(true);

                long remainingMs = cooldownMs - elapsed;
                // Rounded up so the message never shows 0 while time remains: with a 5000 ms
                // cooldown and 3200 ms elapsed, 1800 ms remain and the player sees 2.
                int remainingSeconds = (int) Math.ceil(remainingMs / 1000.0);

                String message = plugin.getConfig().getString("messages.portal-cooldown",
                        "&c[SlimeVanguard] &fYou must wait &e{remaining} seconds &fbefore using a portal again.");
                message = message.replace("{remaining}", String.valueOf(remainingSeconds));

                player.sendMessage(plugin.colorize(message));
                return;
            }
        }

        // Reached only when the use is allowed, which is what starts the next cooldown window.
        lastPortalUse.put(uuid, now);
    }

    /* ───── Anti Bed Bomb (PlayerInteractEvent - blocked worlds) ───── */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        if (player.isOp()) {
            return;
        }

        boolean enabled = plugin.getConfig().getBoolean("settings.anti-bed-bomb.enabled", true);
        if (!enabled) {
            return;
        }

        // Left-clicks, clicks in the air and physical actions such as pressure plates all pass
        // unchecked.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;

        Material blockType = clickedBlock.getType();
        World world = clickedBlock.getWorld();
        String worldName = world.getName().toLowerCase();

        // Bed material check
        if (isBedMaterial(blockType)) {
            List<String> blockedWorlds = plugin.getConfig().getStringList("settings.anti-bed-bomb.blocked-worlds");

            // Bukkit returns an empty list when the key is missing, so both a missing and an empty
            // list fall back to these two world names.
            if (blockedWorlds.isEmpty()) {
                blockedWorlds = List.of("world_nether", "world_the_end");
            }

            boolean isBlockedWorld = false;
            for (String blocked : blockedWorlds) {
                // Entries are trimmed, so a value written as " world_nether" still matches.
                if (worldName.equalsIgnoreCase(blocked.trim())) {
                    isBlockedWorld = true;
                    break;
                }
            }

            // Also check by environment type
            if (!isBlockedWorld) {
                World.Environment env = world.getEnvironment();
                // This runs whatever the list holds, so Nether and End worlds are always blocked
                // for beds; the list can only add further worlds.
                if (env == World.Environment.NETHER || env == World.Environment.THE_END) {
                    isBlockedWorld = true;
                }
            }

            if (isBlockedWorld) {
                event.setCancelled(true);

                String message = plugin.getConfig().getString("messages.bed-bomb-blocked",
                        "&c[SlimeVanguard] &fBed explosions are disabled in this world!");
                player.sendMessage(plugin.colorize(message));
                return;
            }
        }

        // Respawn anchor check - blocked everywhere except nether
        if (blockType == Material.RESPAWN_ANCHOR) {
            World.Environment env = world.getEnvironment();
            if (env != World.Environment.NETHER) {
                event.setCancelled(true);

                // The same message key as the bed case is read here, so a configured value
                // replaces both default texts.
                String message = plugin.getConfig().getString("messages.bed-bomb-blocked",
                        "&c[SlimeVanguard] &fRespawn anchor explosions are disabled in this world!");
                player.sendMessage(plugin.colorize(message));
            }
        }
    }

    /* ───── Anti Ender Pearl Glitch (cooldown) ───── */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        // Only pearls are limited; every other projectile returns here.
        if (!(event.getEntity() instanceof EnderPearl pearl)) {
            return;
        }

        // Pearls launched by dispensers or other non-player sources are not limited.
        if (!(pearl.getShooter() instanceof Player player)) {
            return;
        }

        if (player.isOp()) {
            return;
        }

        boolean enabled = plugin.getConfig().getBoolean("settings.anti-enderpearl-glitch.enabled", true);
        if (!enabled) {
            return;
        }

        // Default of 3 seconds applies when the key is absent.
        int cooldownSeconds = plugin.getConfig().getInt("settings.anti-enderpearl-glitch.cooldown-seconds", 3);
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        Long lastThrow = lastPearlThrow.get(uuid);
        if (lastThrow != null) {
            long elapsed = now - lastThrow;
            long cooldownMs = cooldownSeconds * 1000L;

            if (elapsed < cooldownMs) {
                event.setCancelled(true);

                long remainingMs = cooldownMs - elapsed;
                // Rounded up the same way as the portal cooldown: 3000 ms cooldown and 2500 ms
                // elapsed leave 500 ms, shown as 1.
                int remainingSeconds = (int) Math.ceil(remainingMs / 1000.0);

                String message = plugin.getConfig().getString("messages.pearl-cooldown",
                        "&c[SlimeVanguard] &fYou must wait &e{remaining} seconds &fbefore throwing another ender pearl.");
                message = message.replace("{remaining}", String.valueOf(remainingSeconds));

                player.sendMessage(plugin.colorize(message));
                return;
            }
        }

        // Only allowed throws are recorded, so spam-clicking during the cooldown does not extend
        // it.
        lastPearlThrow.put(uuid, now);
    }

    /* ───── Anti Nether Roof (PlayerMoveEvent above max-y) ───── */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        if (player.isOp()) {
            return;
        }

        boolean enabled = plugin.getConfig().getBoolean("settings.anti-nether-roof.enabled", true);
        if (!enabled) {
            return;
        }

        // The destination is checked rather than the origin, so the move that would cross max-y is
        // caught.
        Location to = event.getTo();
        if (to == null) return;

        World world = to.getWorld();
        if (world == null) return;

        // Only check in nether
        if (world.getEnvironment() != World.Environment.NETHER) {
            return;
        }

        // Read on every Nether move event; the default 127 applies when the key is absent.
        int maxY = plugin.getConfig().getInt("settings.anti-nether-roof.max-y", 127);

        // Compares exact Y, so standing at 127.0 is allowed while 127.5 triggers a teleport.
        if (to.getY() > maxY) {
            // Keeps X, Z, yaw and pitch so only the height changes and the player keeps facing the
            // same way.
            Location safeLocation = new Location(world, to.getX(), maxY, to.getZ(), to.getYaw(), to.getPitch());

            // Find a safe Y going down from max-y
            int safeY = maxY;
            // Scans down from just below maxY for a solid floor with two non-solid blocks above it,
            // so a player two blocks tall fits and the spot is never above maxY. Example: solid at
            // 120 and air at 121 and 122 give safeY 121. If nothing is found, safeY stays at maxY.
            for (int y = maxY - 1; y > 0; y--) {
                // Uses the destination's block column, querying three blocks per level on each
                // triggering move.
                Block check = world.getBlockAt(to.getBlockX(), y, to.getBlockZ());
                Block above = world.getBlockAt(to.getBlockX(), y + 1, to.getBlockZ());
                Block aboveAbove = world.getBlockAt(to.getBlockX(), y + 2, to.getBlockZ());

                if (check.getType().isSolid() && !above.getType().isSolid() && !aboveAbove.getType().isSolid()) {
                    safeY = y + 1;
                    break;
                }
            }

            safeLocation.setY(safeY);
            // The move is not cancelled; the player is teleported to the chosen spot instead.
            player.teleport(safeLocation);

            String message = plugin.getConfig().getString("messages.nether-roof-blocked",
                    "&c[SlimeVanguard] &fYou are not allowed above the nether roof!");
            player.sendMessage(plugin.colorize(message));
        }
    }

    /* ───── Cleanup on Quit ───── */

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // A player who leaves and rejoins therefore starts with no portal or pearl cooldown.
        lastPortalUse.remove(uuid);
        lastPearlThrow.remove(uuid);
    }

    /* ───── Helpers ───── */

    private boolean isBedMaterial(Material material) {
        // Matches every material whose name ends in _BED, such as RED_BED, so all bed colours are
        // covered.
        String name = material.name();
        return name.endsWith("_BED");
    }

    private void alertAdmins(String message) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Operators and holders of slimevanguard.alerts receive the text as given, without
            // colorize.
            if (online.isOp() || online.hasPermission("slimevanguard.alerts")) {
                online.sendMessage(message);
            }
        }
        // The console always receives the same text.
        Bukkit.getConsoleSender().sendMessage(message);
    }
}

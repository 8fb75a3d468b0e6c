package org.selleno.slimevanguard.listeners;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.selleno.slimevanguard.SlimeVanguard;

/**
 * Anti-Bot: throttles connections per IP and globally, and briefly freezes
 * players after they join.
 *
 * <p>All data structures are {@link ConcurrentHashMap} / {@link ConcurrentLinkedDeque}
 * for thread-safe sliding-window tracking.</p>
 */
public class ConnectionListener implements Listener {

    private final SlimeVanguard plugin;

    // IP -> list of login timestamps within the current window
    private final ConcurrentHashMap<String, ConcurrentLinkedDeque<Long>> connectionsByIp = new ConcurrentHashMap<>();

    // Global join timestamps for join-flood detection
    private final ConcurrentLinkedDeque<Long> globalJoins = new ConcurrentLinkedDeque<>();

    // Players who have just joined — movement is blocked until the freeze expires
    private final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();

    // Whether the server is in lockdown mode (all non-op logins are refused)
    private volatile boolean lockdown = false;

    // Cleanup task handle so it can be cancelled
    private BukkitTask cleanupTask;

    public ConnectionListener(SlimeVanguard plugin) {
        this.plugin = plugin;
        // The cleanup timer starts as soon as the listener is constructed and runs until
        // stopCleanupTask is called.
        startCleanupTask();
    }

    // ------------------------------------------------------------------
    // PlayerLoginEvent — block floods before the player enters the world
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
        // Bans hold whether or not anti-bot is enabled.
        UUID uuid = event.getPlayer().getUniqueId();
        if (plugin.getPunishmentManager().isBanned(uuid)) {
            event.disallow(PlayerLoginEvent.Result.KICK_BANNED, plugin.getPunishmentManager().getBanInfo(uuid));
            return;
        }

        boolean enabled = plugin.getConfig().getBoolean("settings.anti-bot.enabled", true);
        if (!enabled) return;

        // Skip operators
        Player player = event.getPlayer();
        // This check comes before lockdown, so operators can still log in during lockdown. Their
        // logins are never recorded in either window.
        if (player.isOp()) return;

        // Lockdown mode: kick all new joiners
        if (lockdown) {
            String lockdownMessage = plugin.getConfig().getString("messages.bot-lockdown",
                    "&c[SlimeVanguard] &eThe server is currently in lockdown mode. Please try again later.");
            String formatted = ChatColor.translateAlternateColorCodes('&', lockdownMessage);
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, formatted);
            logBlocked("Lockdown mode", player.getName(), getIpAddress(event));
            return;
        }

        String ip = getIpAddress(event);

        // Both windows share one timestamp. A login refused by the IP throttle returns before the
        // global check, so it is not counted in the global window.
        long now = System.currentTimeMillis();

        // --- Per-IP throttle ---
        if (checkIpThrottle(event, player, ip, now)) return;

        // --- Global join-flood throttle ---
        checkJoinFlood(event, player, ip, now);
    }

    /**
     * Track per-IP connection attempts within a 60-second sliding window.
     * Operators are always allowed (already filtered before this call).
     *
     * @return {@code true} if the event was blocked
     */
    private boolean checkIpThrottle(PlayerLoginEvent event, Player player, String ip, long now) {
        int maxConnectionsPerIp = plugin.getConfig().getInt(
                "settings.anti-bot.max-connections-per-ip", 3);
        long windowMs = 60_000L;

        // A deque is created on an IP's first attempt. Only the cleanup task removes it once it
        // empties.
        ConcurrentLinkedDeque<Long> timestamps = connectionsByIp.computeIfAbsent(ip,
                k -> new ConcurrentLinkedDeque<>());

        // Purge entries older than the window
        purgeOldEntries(timestamps, now, windowMs);

        // Record this connection
        timestamps.addLast(now);

        // The attempt is recorded before the comparison, so refused attempts count too. With the
        // default 3, the fourth attempt within 60 s is refused, and each further retry keeps the
        // window full.
        if (timestamps.size() > maxConnectionsPerIp) {
            String messageTemplate = plugin.getConfig().getString("messages.bot-connection-throttle",
                    "&c[SlimeVanguard] &eToo many connections from your IP. Please wait before reconnecting.");
            String formatted = ChatColor.translateAlternateColorCodes('&', messageTemplate);
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, formatted);
            logBlocked("IP throttle (IP: " + ip + ", connections: " + timestamps.size() + ")",
                    player.getName(), ip);
            return true;
        }
        return false;
    }

    /**
     * Track global join rate within a 10-second sliding window.
     * Operators are always allowed (already filtered before this call).
     *
     * @return {@code true} if the event was blocked
     */
    private boolean checkJoinFlood(PlayerLoginEvent event, Player player, String ip, long now) {
        int maxJoinsPer10Seconds = plugin.getConfig().getInt(
                "settings.anti-bot.max-joins-per-10-seconds", 10);
        long windowMs = 10_000L;

        // Refused logins are recorded here too. With the default 10, the eleventh login within any
        // 10 s span is refused.
        purgeOldEntries(globalJoins, now, windowMs);
        globalJoins.addLast(now);

        if (globalJoins.size() > maxJoinsPer10Seconds) {
            String messageTemplate = plugin.getConfig().getString("messages.bot-join-flood",
                    "&c[SlimeVanguard] &eServer is experiencing high join rates. Please try again shortly.");
            String formatted = ChatColor.translateAlternateColorCodes('&', messageTemplate);
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, formatted);
            logBlocked("Join flood (rate: " + globalJoins.size() + "/10s)", player.getName(), ip);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // PlayerJoinEvent — freeze joining players
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Runs before the checks below, so an auto-ban holds whatever the settings; it skips
        // operators itself.
        plugin.getViolationManager().checkBanOnJoin(player);

        // Skip operators
        if (player.isOp()) return;

        boolean enabled = plugin.getConfig().getBoolean("settings.anti-bot.enabled", true);
        if (!enabled) return;

        int freezeTicks = plugin.getConfig().getInt(
                "settings.anti-bot.first-join-freeze-ticks", 20);
        // Zero or a negative value disables the freeze. The default of 20 ticks is one second at
        // the normal 20 ticks per second.
        if (freezeTicks <= 0) return;

        UUID uuid = player.getUniqueId();
        frozenPlayers.add(uuid);

        // Schedule the unfreeze after the configured delay
        // If the player quits first, onQuit has already removed the UUID and this later removal
        // does nothing.
        new BukkitRunnable() {
            @Override
            public void run() {
                frozenPlayers.remove(uuid);
            }
        }.runTaskLater(plugin, freezeTicks);
    }

    // ------------------------------------------------------------------
    // PlayerMoveEvent — cancel movement for frozen players
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // Skip operators (they are never in the frozen set, but guard anyway)
        if (player.isOp()) return;

        UUID uuid = player.getUniqueId();
        if (!frozenPlayers.contains(uuid)) return;

        // Allow any head rotation, but cancel block position changes
        if (event.getFrom().getBlockX() != event.getTo().getBlockX()
                || event.getFrom().getBlockY() != event.getTo().getBlockY()
                || event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
            // Only block-coordinate changes are cancelled. Turning the head and moving within the
            // same block still go through.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        frozenPlayers.remove(uuid);
    }

    // ------------------------------------------------------------------
    // Lockdown management
    // ------------------------------------------------------------------

    /**
     * Returns whether the anti-bot lockdown mode is currently active.
     *
     * @return true if lockdown is on
     */
    public boolean isLockdown() {
        return lockdown;
    }

    /**
     * Set the anti-bot lockdown mode.
     *
     * @param lockdown whether to enable lockdown
     */
    public void setLockdown(boolean lockdown) {
        this.lockdown = lockdown;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /**
     * Extract the IP address from a login event.
     */
    private String getIpAddress(PlayerLoginEvent event) {
        if (event.getAddress() != null) {
            return event.getAddress().getHostAddress();
        }
        // Fallback: try the hostname field
        if (event.getHostname() != null) {
            return event.getHostname();
        }
        // All logins with neither an address nor a hostname share the single "unknown" throttle
        // entry.
        return "unknown";
    }

    /**
     * Remove entries from the deque that are older than the given window.
     *
     * @param deque   the timestamp deque to clean
     * @param now     the current time in millis
     * @param windowMs the maximum age of entries to keep
     */
    private void purgeOldEntries(ConcurrentLinkedDeque<Long> deque, long now, long windowMs) {
        // Entries exactly at the cutoff are kept. Removal stops at the first entry inside the
        // window, which relies on timestamps being appended at the tail in ascending order.
        long cutoff = now - windowMs;
        while (!deque.isEmpty()) {
            Long first = deque.peekFirst();
            if (first == null || first >= cutoff) {
                break;
            }
            deque.pollFirst();
        }
    }

    /**
     * Log a blocked event to the connection log if the log manager is available.
     */
    private void logBlocked(String reason, String playerName, String ip) {
        if (plugin.getLogManager() != null) {
            plugin.getLogManager().logConnection(ip, "Blocked " + playerName + ": " + reason);
        }
    }

    // ------------------------------------------------------------------
    // Periodic cleanup of stale per-IP data
    // ------------------------------------------------------------------

    private void startCleanupTask() {
        // Runs on the main thread, as logins do, every 2400 ticks (two minutes at 20 ticks per
        // second), with the first run after the same delay. So a deque a login has fetched is
        // never removed before that login records its attempt.
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            long ipWindowMs = 60_000L;

            // Purge stale per-IP entries to free memory
            Iterator<Map.Entry<String, ConcurrentLinkedDeque<Long>>> it =
                    connectionsByIp.entrySet().iterator();
            // Emptied per-IP deques are removed so the map does not keep an entry for every
            // address ever seen.
            while (it.hasNext()) {
                Map.Entry<String, ConcurrentLinkedDeque<Long>> entry = it.next();
                ConcurrentLinkedDeque<Long> deque = entry.getValue();
                purgeOldEntries(deque, now, ipWindowMs);
                if (deque.isEmpty()) {
                    it.remove();
                }
            }

            // The global deque is only trimmed, never removed, because it is a single shared
            // field.
            purgeOldEntries(globalJoins, now, 10_000L);
        }, 2400L, 2400L); // Run every 2 minutes
    }

    /**
     * Stop the periodic cleanup task.
     */
    public void stopCleanupTask() {
        // The handle is cleared, so repeated calls do nothing.
        if (cleanupTask != null && !cleanupTask.isCancelled()) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

}

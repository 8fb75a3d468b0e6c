/*
 * Tracks per-player anti-cheat violation points in memory, keyed by UUID, and turns them into
 * escalating punishments. addViolation adds the configured points for a violation type and records
 * the entry with the log and database managers when they exist. It then compares the new total
 * against warn, kick, tempban and ban thresholds, deferring kicks and messages to the server
 * scheduler. Ban state lives on each PlayerData, where an expiry of 0 marks a permanent ban, and
 * both isAutoBanned and checkBanOnJoin clear and save a temp ban that has run out. A repeating
 * asynchronous task decays points every five minutes, so the map is shared across threads.
 */
package org.selleno.slimevanguard.managers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.PlayerData;
import org.selleno.slimevanguard.data.ViolationType;

public class ViolationManager {

    private final SlimeVanguard plugin;
    /**
     * Shared between the main thread and the asynchronous decay task, which is why a concurrent
     * map is used; entries are created lazily by getPlayerData and this class never removes them.
     */
    private final ConcurrentHashMap<UUID, PlayerData> playerDataMap;
    /**
     * Handle of the repeating decay task; null until startDecayTask runs and again after
     * stopDecayTask.
     */
    private BukkitTask decayTask;

    public ViolationManager(SlimeVanguard plugin) {
        this.plugin = plugin;
        this.playerDataMap = new ConcurrentHashMap<>();
    }

    /**
     * Returns the existing entry or creates one atomically; an offline player gets the name
     * "Unknown" until addViolation refreshes it from a live Player.
     */
    public PlayerData getPlayerData(UUID uuid) {
        return playerDataMap.computeIfAbsent(uuid, id -> {
            Player player = Bukkit.getPlayer(id);
            String name = player != null ? player.getName() : "Unknown";
            return new PlayerData(id, name);
        });
    }

    /**
     * Same lazy creation as the UUID overload, but names a new entry from the given player, so the
     * player must not be null.
     */
    public PlayerData getPlayerData(Player player) {
        return playerDataMap.computeIfAbsent(player.getUniqueId(), 
            id -> new PlayerData(id, player.getName()));
    }

    public void addViolation(Player player, ViolationType type, String details) {
        // Do not flag OPs
        if (player.isOp()) return;

        // Operators returned above earn no points, log entries or alerts. For everyone else the
        // points come from config under the type's key, falling back to the type's default.
        PlayerData data = getPlayerData(player);
        // Refreshed on every violation because the entry may have been created as "Unknown" or
        // under an older name.
        data.setPlayerName(player.getName());
        data.setLastSeenTimestamp(System.currentTimeMillis());
        
        // Get the points for this type
        int points = plugin.getConfig().getInt("settings.violation-manager.points." + type.getConfigKey(), type.getDefaultPoints());
        
        // Update player data
        data.addViolation(type, points);
        
        // Kept in the player's own log with the points awarded, shaped like "<display name> -
        // <details> (+5 pts)".
        String entry = type.getDisplayName() + " - " + details + " (+" + points + " pts)";
        data.addLogEntry(entry);
        
        // Log violation to Log Manager
        LogManager logManager = plugin.getLogManager();
        // Each sink is optional; a missing manager just skips that record.
        if (logManager != null) {
            logManager.logViolation(player, type, details);
        }
        
        // Log violation to Database
        DatabaseManager dbManager = plugin.getDatabaseManager();
        if (dbManager != null) {
            dbManager.logViolation(player.getUniqueId(), type, details, points);
        }
        
        // Threshold Checks
        int totalPoints = data.getTotalViolationPoints();
        // Checked from highest to lowest below, so only the most severe threshold reached applies;
        // with the defaults, 55 points skips ban (100) and lands on tempban (50), while 20 points
        // only warns.
        int warnThreshold = plugin.getConfig().getInt("settings.violation-manager.warn-threshold", 15);
        int kickThreshold = plugin.getConfig().getInt("settings.violation-manager.kick-threshold", 30);
        int tempbanThreshold = plugin.getConfig().getInt("settings.violation-manager.tempban-threshold", 50);
        int banThreshold = plugin.getConfig().getInt("settings.violation-manager.ban-threshold", 100);
        
        // Auto-ban/Auto-kick if thresholds are crossed
        if (totalPoints >= banThreshold) {
            // Ban fields are set before the kick is scheduled so the state is saved below and
            // found by checkBanOnJoin when the player reconnects.
            data.setBanned(true);
            data.setBanReason("Auto-banned by SlimeVanguard: Excessive violations (" + totalPoints + " points)");
            data.setBanTimestamp(System.currentTimeMillis());
            data.setBanExpiryTimestamp(0); // permanent
            
            String kickMsg = ChatColor.translateAlternateColorCodes('&', 
                    "&c&lSlimeVanguard &8» &cYou have been permanently banned.\n" +
                    "&7Reason: &f" + data.getBanReason());
            
            // Schedule kick on the server thread!
            Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer(kickMsg));
            
            if (logManager != null) {
                logManager.log("PUNISHMENT", player, "Permanently banned (total points: " + totalPoints + ")");
            }
            if (dbManager != null) {
                dbManager.savePlayerData(data);
            }
            
        } else if (totalPoints >= tempbanThreshold) {
            int tempBanMinutes = plugin.getConfig().getInt("settings.violation-manager.tempban-duration-minutes", 60);
            // The long factors keep the product from overflowing int; the default 60 minutes gives
            // 3,600,000 ms.
            long banDurationMs = tempBanMinutes * 60L * 1000L;
            
            data.setBanned(true);
            data.setBanReason("Auto-tempbanned by SlimeVanguard: High violations (" + totalPoints + " points)");
            data.setBanTimestamp(System.currentTimeMillis());
            data.setBanExpiryTimestamp(System.currentTimeMillis() + banDurationMs);
            
            String kickMsg = ChatColor.translateAlternateColorCodes('&', 
                    "&c&lSlimeVanguard &8» &cYou have been temporarily banned for " + tempBanMinutes + " minutes.\n" +
                    "&7Reason: &f" + data.getBanReason());
            
            // runTask defers the kick to a later tick on the main thread, so it happens after this
            // method has finished its logging and alerts.
            Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer(kickMsg));
            
            if (logManager != null) {
                logManager.log("PUNISHMENT", player, "Temp-banned for " + tempBanMinutes + " minutes (total points: " + totalPoints + ")");
            }
            if (dbManager != null) {
                dbManager.savePlayerData(data);
            }
            
        } else if (totalPoints >= kickThreshold) {
            // A kick sets no ban state, so the player can rejoin with the points still counted;
            // nothing is saved to the database in this branch.
            String kickMsg = ChatColor.translateAlternateColorCodes('&', 
                    "&c&lSlimeVanguard &8» &cYou have been kicked for suspicious activity.\n" +
                    "&7Violation: &f" + type.getDisplayName() + "\n" +
                    "&7Total Points: &f" + totalPoints);
            
            Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer(kickMsg));
            
            if (logManager != null) {
                logManager.log("PUNISHMENT", player, "Kicked (total points: " + totalPoints + ")");
            }
            
        } else if (totalPoints >= warnThreshold) {
            String warningMsg = ChatColor.translateAlternateColorCodes('&', 
                    "&c&lSlimeVanguard &8» &eWarning: &fSuspicious activity detected (" + type.getDisplayName() + "). &7Points: &f" + totalPoints);
            
            // Below the warn threshold the player sees nothing; only operators are alerted.
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(warningMsg));
        }
        
        // ALWAYS alert online operators
        String alertMsg = ChatColor.translateAlternateColorCodes('&', 
            "&c&lSV &8» &e" + player.getName() + " &7flagged for &c" + type.getDisplayName() + 
            " &8[&f" + totalPoints + " pts&8] &7- " + details);
            
        // Sent for every recorded violation whatever branch ran above; the flagged player is
        // skipped by UUID comparison.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player operator : Bukkit.getOnlinePlayers()) {
                if (operator.isOp() && !operator.getUniqueId().equals(player.getUniqueId())) {
                    operator.sendMessage(alertMsg);
                }
            }
        });
        
        // Send webhook alert
        WebhookManager webhookManager = plugin.getWebhookManager();
        if (webhookManager != null) {
            // The webhook gets the details with the running total appended.
            webhookManager.sendViolationAlert(player, type, details + " (Points: " + totalPoints + ")");
        }
    }
    
    /**
     * Clears points and every ban field for a player already in the map, then persists the result;
     * an unknown UUID does nothing and creates no entry.
     */
    public void resetPlayer(UUID uuid) {
        PlayerData data = playerDataMap.get(uuid);
        if (data != null) {
            data.resetViolations();
            data.setBanned(false);
            data.setBanReason("");
            data.setBanTimestamp(0);
            data.setBanExpiryTimestamp(0);
            
            // Sync to database
            DatabaseManager dbManager = plugin.getDatabaseManager();
            if (dbManager != null) {
                dbManager.savePlayerData(data);
            }
        }
    }
    
    /**
     * Sorts a snapshot copy of the values by total points, highest first. The result is a subList
     * view of that copy, and limit must not be negative or subList throws.
     */
    public List<PlayerData> getTopViolators(int limit) {
        List<PlayerData> list = new ArrayList<>(playerDataMap.values());
        list.sort(Comparator.comparingInt(PlayerData::getTotalViolationPoints).reversed());
        return list.subList(0, Math.min(limit, list.size()));
    }
    
    /**
     * Has a side effect besides answering: an expired temp ban is cleared and saved, so later
     * calls return false straight away. A UUID with no entry counts as not banned.
     */
    public boolean isAutoBanned(UUID uuid) {
        PlayerData data = playerDataMap.get(uuid);
        if (data != null && data.isBanned()) {
            long expiryTimestamp = data.getBanExpiryTimestamp();
            if (expiryTimestamp == 0) {
                return true; // Permanent ban
            }
            // Strictly less than, so at the exact expiry millisecond the ban is over, matching the
            // >= test in checkBanOnJoin.
            if (System.currentTimeMillis() < expiryTimestamp) {
                return true; // Temp ban still active
            } else {
                // Temp ban expired!
                data.setBanned(false);
                data.setBanReason("");
                data.setBanTimestamp(0);
                data.setBanExpiryTimestamp(0);
                
                // Update DB
                DatabaseManager dbManager = plugin.getDatabaseManager();
                if (dbManager != null) {
                    dbManager.savePlayerData(data);
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Looks only at the in-memory map; a player with no entry is let in without a check.
     */
    public void checkBanOnJoin(Player player) {
        // Do not kick OPs
        if (player.isOp()) return;
        
        PlayerData data = playerDataMap.get(player.getUniqueId());
        if (data == null) return;
        
        // Check if player is banned
        if (!data.isBanned()) return;
        
        long expiryTimestamp = data.getBanExpiryTimestamp();
        boolean isPermanent = (expiryTimestamp == 0);
        // A permanent ban (expiry 0) can never count as expired.
        boolean isTempExpired = (!isPermanent && System.currentTimeMillis() >= expiryTimestamp);
        
        if (isTempExpired) {
            // Temp ban expired! Unban the player automatically on join!
            data.setBanned(false);
            data.setBanReason("");
            data.setBanTimestamp(0);
            data.setBanExpiryTimestamp(0);
            
            // Sync unban to database
            DatabaseManager dbManager = plugin.getDatabaseManager();
            if (dbManager != null) {
                dbManager.savePlayerData(data);
            }
            
            LogManager logManager = plugin.getLogManager();
            if (logManager != null) {
                logManager.log("PUNISHMENT", player, "Temp-ban expired, player unbanned on join.");
            }
            return;
        }
        
        // Player is still banned (permanently or temporarily active)
        String kickMsg;
        if (isPermanent) {
            kickMsg = ChatColor.translateAlternateColorCodes('&', 
                    "&c&lSlimeVanguard &8» &cYou are permanently banned.\n" +
                    "&7Reason: &f" + data.getBanReason());
        } else {
            // Integer division rounds down: 119,999 ms left shows as 1 minute, and anything under
            // a minute shows 0.
            long remainingMs = expiryTimestamp - System.currentTimeMillis();
            long remainingMinutes = remainingMs / 60000L;
            kickMsg = ChatColor.translateAlternateColorCodes('&', 
                    "&c&lSlimeVanguard &8» &cYou are temporarily banned.\n" +
                    "&7Reason: &f" + data.getBanReason() + "\n" +
                    "&7Remaining: &f" + remainingMinutes + " minute(s)");
        }
        
        Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer(kickMsg));
    }
    
    public void startDecayTask() {
        // Read once when the task starts; with the default 2, a type at 5 points drops to 3, then
        // 1, then is removed on the third run.
        int decayPointsPerInterval = plugin.getConfig().getInt("settings.violation-manager.decay-points-per-5min", 2);
        
        // Runs off the main thread, so it can overlap addViolation; the first run also waits one
        // full interval.
        decayTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (Map.Entry<UUID, PlayerData> entry : playerDataMap.entrySet()) {
                PlayerData data = entry.getValue();
                ConcurrentHashMap<ViolationType, Integer> violations = data.getViolationsMutable();
                
                // Decay is applied per type rather than to the total, so each type loses up to the
                // interval amount on every run.
                for (Map.Entry<ViolationType, Integer> vEntry : violations.entrySet()) {
                    int currentPoints = vEntry.getValue();
                    int newPoints = Math.max(0, currentPoints - decayPointsPerInterval);
                    
                    // Types that reach zero are removed rather than kept at 0. Removing while
                    // iterating is allowed because ConcurrentHashMap iterators never throw
                    // ConcurrentModificationException. Both only apply if the points are still
                    // those read, so points added meanwhile are kept and decay on the next run.
                    if (newPoints == 0) {
                        violations.remove(vEntry.getKey(), currentPoints);
                    } else {
                        violations.replace(vEntry.getKey(), currentPoints, newPoints);
                    }
                }
            }
        }, 6000L, 6000L); // Run every 5 minutes (6000 ticks)
    }
    
    /**
     * Clearing the field after cancelling lets a later startDecayTask schedule a fresh task; with
     * no running task this does nothing.
     */
    public void stopDecayTask() {
        if (decayTask != null && !decayTask.isCancelled()) {
            decayTask.cancel();
            decayTask = null;
        }
    }

    /**
     * Returns the map itself, so callers see and change the same entries this manager and the
     * decay task use.
     */
    public ConcurrentHashMap<UUID, PlayerData> getPlayerDataMap() {
        return playerDataMap;
    }
}

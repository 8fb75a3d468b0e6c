package org.selleno.slimevanguard.managers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.selleno.slimevanguard.SlimeVanguard;

/**
 * Manages all punishment types: warnings, kicks, temp-bans, and permanent bans.
 * Provides persistence, formatted ban screens, and comprehensive logging.
 */
public final class PunishmentManager {

    private final SlimeVanguard plugin;

    // In-memory ban cache
    private final ConcurrentHashMap<UUID, BanEntry> activeBans = new ConcurrentHashMap<>();

    // Visual ban screen template
    private static final String BAN_SCREEN_HEADER = "&c&l&m                                          ";
    private static final String BAN_SCREEN_TITLE = "&c&lSlimeVanguard &7- &fYou have been banned";
    private static final String BAN_SCREEN_FOOTER = "&c&l&m                                          ";

    /**
     * Formats in the JVM default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Represents a ban entry with expiry tracking.
     */
    public static final class BanEntry {
        private final UUID uuid;
        private final String playerName;
        private final String reason;
        /**
         * Permanent bans store 0 here and set the permanent flag to true.
         */
        private final long expiryTime; // 0 = permanent
        private final boolean permanent;
        private final long banTime;

        public BanEntry(UUID uuid, String playerName, String reason, long expiryTime, boolean permanent) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.reason = reason;
            this.expiryTime = expiryTime;
            this.permanent = permanent;
            // Always the moment the entry is created, not a value passed in.
            this.banTime = System.currentTimeMillis();
        }

        public UUID getUuid() { return uuid; }
        public String getPlayerName() { return playerName; }
        public String getReason() { return reason; }
        public long getExpiryTime() { return expiryTime; }
        public boolean isPermanent() { return permanent; }
        public long getBanTime() { return banTime; }
    }

    public PunishmentManager(SlimeVanguard plugin) {
        this.plugin = plugin;
    }

    /**
     * Warns a player with the given reason.
     * Sends a formatted warning message and logs the action.
     *
     * @param player the player to warn
     * @param reason the reason for the warning
     */
    public void warn(Player player, String reason) {
        if (player == null || reason == null) {
            return;
        }

        String warningMessage = ChatColor.translateAlternateColorCodes('&',
            "&e&l[WARNING] &7" + reason);
        player.sendMessage(warningMessage);

        // Log the warning
        logAction("WARN", player.getName(), player.getUniqueId(), reason, 0);
    }

    /**
     * Kicks a player with a formatted reason message.
     * The kick happens on the main server thread for safety.
     *
     * @param player the player to kick
     * @param reason the reason for the kick
     */
    public void kick(Player player, String reason) {
        if (player == null || reason == null) {
            return;
        }

        String kickMessage = buildKickScreen("Kicked", reason, 0);
        // Name and UUID are captured now so the log and webhook calls do not depend on the Player
        // object after the kick.
        String playerName = player.getName();
        UUID playerUuid = player.getUniqueId();

        // Ensure kick happens on the main thread
        if (Bukkit.isPrimaryThread()) {
            player.kickPlayer(kickMessage);
        } else {
            // Off the main thread the kick is deferred to a scheduled task, and the logging and
            // webhook below run before it. The player is looked up again by UUID and kicked only
            // if still online at that point.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player target = Bukkit.getPlayer(playerUuid);
                if (target != null && target.isOnline()) {
                    target.kickPlayer(kickMessage);
                }
            });
        }

        // Log the kick
        logAction("KICK", playerName, playerUuid, reason, 0);

        // Send webhook notification
        sendWebhook("KICK", playerName, reason, 0);
    }

    /**
     * Temporarily bans a player for a specified duration.
     * The ban is saved to the database.
     *
     * @param player the player to ban
     * @param reason the reason for the ban
     * @param durationMinutes the ban duration in minutes
     */
    public void tempBan(Player player, String reason, long durationMinutes) {
        if (player == null || reason == null) {
            return;
        }

        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // Minutes become milliseconds with long arithmetic, for example 30 minutes gives 30 * 60 *
        // 1000 = 1,800,000 ms past now. A duration of 0 or less puts the expiry at or before now,
        // so isBanned treats the entry as expired on its first check and the kick screen shows no
        // duration line.
        long expiryTime = System.currentTimeMillis() + (durationMinutes * 60 * 1000);

        // Create ban entry
        BanEntry entry = new BanEntry(uuid, playerName, reason, expiryTime, false);

        // Store in memory
        activeBans.put(uuid, entry);

        // Save to database
        saveBanToDatabase(entry);

        // Kick the player with ban screen
        String kickMessage = buildKickScreen("Temporarily Banned", reason, durationMinutes);
        if (Bukkit.isPrimaryThread()) {
            player.kickPlayer(kickMessage);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player target = Bukkit.getPlayer(uuid);
                if (target != null && target.isOnline()) {
                    target.kickPlayer(kickMessage);
                }
            });
        }

        // Log the temp ban
        logAction("TEMP_BAN", playerName, uuid, reason, durationMinutes);

        // Send webhook notification
        sendWebhook("TEMP_BAN", playerName, reason, durationMinutes);
    }

    /**
     * Permanently bans a player.
     * The ban is saved to the database.
     *
     * @param player the player to ban
     * @param reason the reason for the ban
     */
    public void permanentBan(Player player, String reason) {
        if (player == null || reason == null) {
            return;
        }

        UUID uuid = player.getUniqueId();
        String playerName = player.getName();

        // Create ban entry (permanent)
        BanEntry entry = new BanEntry(uuid, playerName, reason, 0, true);

        // Store in memory
        activeBans.put(uuid, entry);

        // Save to database
        saveBanToDatabase(entry);

        // Kick the player with ban screen
        String kickMessage = buildKickScreen("Permanently Banned", reason, 0);
        if (Bukkit.isPrimaryThread()) {
            player.kickPlayer(kickMessage);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player target = Bukkit.getPlayer(uuid);
                if (target != null && target.isOnline()) {
                    target.kickPlayer(kickMessage);
                }
            });
        }

        // Log the permanent ban
        logAction("PERM_BAN", playerName, uuid, reason, 0);

        // Send webhook notification
        sendWebhook("PERM_BAN", playerName, reason, 0);
    }

    /**
     * Removes a ban from a player by UUID.
     *
     * @param uuid the UUID of the player to unban
     */
    public void pardon(UUID uuid) {
        if (uuid == null) {
            return;
        }

        // Pardon works even when no entry is cached. The log then shows the UUID string in place
        // of a name, and the database removal is attempted either way.
        BanEntry removed = activeBans.remove(uuid);
        // Falls back to the UUID string when the player had no cached entry.
        String playerName = removed != null ? removed.getPlayerName() : uuid.toString();

        // Remove from database
        removeBanFromDatabase(uuid);

        // Log the pardon
        logAction("PARDON", playerName, uuid, "Pardoned by administrator", 0);
    }

    /**
     * Checks if a player is currently banned.
     *
     * @param uuid the UUID of the player to check
     * @return true if the player is banned, false otherwise
     */
    public boolean isBanned(UUID uuid) {
        if (uuid == null) {
            return false;
        }

        BanEntry entry = activeBans.get(uuid);
        if (entry == null) {
            return false;
        }

        // Check if ban has expired
        if (entry.isPermanent()) {
            return true;
        }

        // Uses >= so the ban ends at the exact expiry millisecond. Expired entries are only
        // removed here and in getBanInfo, when they are looked up, so the map can still hold
        // expired entries.
        if (System.currentTimeMillis() >= entry.getExpiryTime()) {
            // Ban has expired, remove it
            activeBans.remove(uuid);
            return false;
        }

        return true;
    }

    /**
     * Gets formatted ban information for a player.
     *
     * @param uuid the UUID of the player to look up
     * @return formatted string with ban details, or a message indicating no ban found
     */
    public String getBanInfo(UUID uuid) {
        if (uuid == null) {
            return ChatColor.translateAlternateColorCodes('&', "&7No ban information available.");
        }

        BanEntry entry = activeBans.get(uuid);
        if (entry == null) {
            return ChatColor.translateAlternateColorCodes('&', "&aPlayer is not banned.");
        }

        StringBuilder info = new StringBuilder();
        info.append(ChatColor.translateAlternateColorCodes('&', "&c&lBan Information\n"));
        info.append(ChatColor.translateAlternateColorCodes('&', "&7Player: &f" + entry.getPlayerName() + "\n"));
        info.append(ChatColor.translateAlternateColorCodes('&', "&7Reason: &f" + entry.getReason() + "\n"));

        if (entry.isPermanent()) {
            info.append(ChatColor.translateAlternateColorCodes('&', "&7Duration: &cPermanent\n"));
        } else {
            // Remaining time is measured against the wall clock at the moment of the call.
            long remaining = entry.getExpiryTime() - System.currentTimeMillis();
            if (remaining <= 0) {
                info.append(ChatColor.translateAlternateColorCodes('&', "&7Status: &aExpired\n"));
                // Expired entries are pruned here as a side effect of the lookup.
                activeBans.remove(uuid);
            } else {
                info.append(ChatColor.translateAlternateColorCodes('&', 
                    "&7Remaining: &e" + formatDuration(remaining) + "\n"));
                info.append(ChatColor.translateAlternateColorCodes('&', 
                    "&7Expires: &f" + DATE_FORMAT.format(new Date(entry.getExpiryTime())) + "\n"));
            }
        }

        return info.toString();
    }

    /**
     * Gets all active bans.
     *
     * @return a map of UUIDs to BanEntry objects
     */
    public Map<UUID, BanEntry> getActiveBans() {
        // A read-only live view, so callers see later changes but cannot modify the map. It may
        // include expired temp bans that have not been pruned yet.
        return Collections.unmodifiableMap(activeBans);
    }

    /**
     * Builds a formatted ban/kick screen message.
     *
     * @param banType the type of punishment
     * @param reason the reason text
     * @param durationMinutes the duration in minutes (0 for permanent/kick)
     * @return formatted message string
     */
    private String buildKickScreen(String banType, String reason, long durationMinutes) {
        StringBuilder screen = new StringBuilder();
        screen.append(colorize(BAN_SCREEN_HEADER)).append("\n\n");
        screen.append(colorize(BAN_SCREEN_TITLE)).append("\n\n");
        screen.append(colorize("&7Type: &f" + banType)).append("\n");
        screen.append(colorize("&7Reason: &f" + reason)).append("\n");

        // Only positive durations print a duration line, so kicks and permanent bans pass 0.
        if (durationMinutes > 0) {
            screen.append(colorize("&7Duration: &e" + formatDurationMinutes(durationMinutes))).append("\n");
        } else if ("Permanently Banned".equals(banType)) {
            screen.append(colorize("&7Duration: &cPermanent")).append("\n");
        }

        screen.append("\n");
        screen.append(colorize("&7If you believe this is an error, please")).append("\n");
        screen.append(colorize("&7contact the server administrators.")).append("\n\n");
        screen.append(colorize(BAN_SCREEN_FOOTER));

        return screen.toString();
    }

    /**
     * Logs a punishment action to the console and, when available, via LogManager.
     *
     * @param type the type of action (WARN, KICK, TEMP_BAN, PERM_BAN, PARDON)
     * @param playerName the name of the affected player
     * @param uuid the UUID of the affected player
     * @param reason the reason for the action
     * @param durationMinutes the duration in minutes (0 if not applicable)
     */
    private void logAction(String type, String playerName, UUID uuid, String reason, long durationMinutes) {
        String logMessage = "[PUNISHMENT] " + type + " | Player: " + playerName + 
                          " (" + uuid + ") | Reason: " + reason;
        // A duration of 0 is treated as not applicable and is left out of the log line.
        if (durationMinutes > 0) {
            logMessage += " | Duration: " + formatDurationMinutes(durationMinutes);
        }

        plugin.getLogger().info(logMessage);

        // Integrate with LogManager when available
        try {
            // Looked up by name at runtime, so the plugin class does not have to declare
            // getLogManager. getMethod only finds public methods. A missing method is ignored
            // quietly. Any other failure, including an exception thrown inside the invoked method,
            // is logged only at FINE level.
            java.lang.reflect.Method method = plugin.getClass().getMethod("getLogManager");
            Object logManager = method.invoke(plugin);
            if (logManager != null) {
                // The signature must be exactly (String, String, String). The UUID and the
                // duration are not passed on.
                java.lang.reflect.Method logMethod = logManager.getClass()
                    .getMethod("log", String.class, String.class, String.class);
                logMethod.invoke(logManager, type, playerName, reason);
            }
        } catch (NoSuchMethodException ignored) {
            // LogManager not available
        } catch (Exception e) {
            plugin.getLogger().fine("[PunishmentManager] Could not log via LogManager: " + e.getMessage());
        }
    }

    /**
     * Sends a webhook notification for punishment actions.
     *
     * @param type the type of action
     * @param playerName the name of the affected player
     * @param reason the reason for the action
     * @param durationMinutes the duration in minutes
     */
    private void sendWebhook(String type, String playerName, String reason, long durationMinutes) {
        try {
            java.lang.reflect.Method method = plugin.getClass().getMethod("getWebhookManager");
            Object webhookManager = method.invoke(plugin);
            if (webhookManager != null) {
                String message = "[" + type + "] Player: " + playerName + " | Reason: " + reason;
                if (durationMinutes > 0) {
                    message += " | Duration: " + formatDurationMinutes(durationMinutes);
                }
                java.lang.reflect.Method sendMethod = webhookManager.getClass()
                    .getMethod("sendAlert", String.class);
                sendMethod.invoke(webhookManager, message);
            }
        } catch (NoSuchMethodException ignored) {
            // WebhookManager not available
        } catch (Exception e) {
            plugin.getLogger().fine("[PunishmentManager] Could not send webhook: " + e.getMessage());
        }
    }

    /**
     * Saves a ban entry to the database via DatabaseManager integration.
     *
     * @param entry the ban entry to save
     */
    private void saveBanToDatabase(BanEntry entry) {
        try {
            java.lang.reflect.Method method = plugin.getClass().getMethod("getDatabaseManager");
            Object dbManager = method.invoke(plugin);
            if (dbManager != null) {
                // The parameter types must match exactly, with primitive long and boolean.
                // Otherwise NoSuchMethodException is thrown and the save is skipped without any
                // message.
                java.lang.reflect.Method saveMethod = dbManager.getClass()
                    .getMethod("saveBan", UUID.class, String.class, String.class, 
                        long.class, boolean.class);
                saveMethod.invoke(dbManager, entry.getUuid(), entry.getPlayerName(), 
                    entry.getReason(), entry.getExpiryTime(), entry.isPermanent());
            }
        } catch (NoSuchMethodException ignored) {
            // DatabaseManager not available
        } catch (Exception e) {
            plugin.getLogger().warning("[PunishmentManager] Could not save ban to database: " + e.getMessage());
        }
    }

    /**
     * Removes a ban from the database via DatabaseManager integration.
     *
     * @param uuid the UUID of the player to unban
     */
    private void removeBanFromDatabase(UUID uuid) {
        try {
            java.lang.reflect.Method method = plugin.getClass().getMethod("getDatabaseManager");
            Object dbManager = method.invoke(plugin);
            if (dbManager != null) {
                java.lang.reflect.Method removeMethod = dbManager.getClass()
                    .getMethod("removeBan", UUID.class);
                removeMethod.invoke(dbManager, uuid);
            }
        } catch (NoSuchMethodException ignored) {
            // DatabaseManager not available
        } catch (Exception e) {
            plugin.getLogger().warning("[PunishmentManager] Could not remove ban from database: " + e.getMessage());
        }
    }

    /**
     * Formats a duration given in milliseconds to a human-readable string.
     *
     * @param millis the duration in milliseconds
     * @return formatted duration string
     */
    private String formatDuration(long millis) {
        // For example, 93,784,000 ms becomes 93,784 s, which gives "1d 2h 3m 4s". Sub-second
        // remainders are dropped.
        long seconds = millis / 1000;
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        // Once a larger unit is present, smaller units are shown even when zero, for example "1d
        // 0h 0m 5s".
        if (hours > 0 || days > 0) sb.append(hours).append("h ");
        if (minutes > 0 || hours > 0 || days > 0) sb.append(minutes).append("m ");
        sb.append(secs).append("s");

        return sb.toString().trim();
    }

    /**
     * Formats a duration given in minutes to a human-readable string.
     *
     * @param minutes the duration in minutes
     * @return formatted duration string
     */
    private String formatDurationMinutes(long minutes) {
        // For example, 90 minutes gives 5,400,000 ms, which formats as "1h 30m 0s".
        return formatDuration(minutes * 60 * 1000);
    }

    /**
     * Colorizes a string using the & color code prefix.
     *
     * @param text the text to colorize
     * @return the colorized text
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}

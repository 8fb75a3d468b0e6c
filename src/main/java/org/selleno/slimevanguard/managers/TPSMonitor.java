package org.selleno.slimevanguard.managers;

import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.selleno.slimevanguard.SlimeVanguard;

/**
 * Monitors server TPS and MSPT using a single repeating BukkitRunnable.
 */
public final class TPSMonitor {

    private final SlimeVanguard plugin;
    private final ConcurrentLinkedDeque<Long> tickTimestamps = new ConcurrentLinkedDeque<>();
    private final ConcurrentLinkedDeque<Long> tickDurations = new ConcurrentLinkedDeque<>();

    private BukkitTask monitorTask;
    private long lastTickTime;
    private long lastAlertTime;
    private final long pluginEnableTime;

    public TPSMonitor(SlimeVanguard plugin) {
        this.plugin = plugin;
        this.pluginEnableTime = System.currentTimeMillis();
        // Set at construction, so the first recorded duration spans from construction to the first
        // tick. After stop and start it also spans the stopped period.
        this.lastTickTime = System.nanoTime();
        this.lastAlertTime = 0L;
    }

    /**
     * Starts the TPS monitoring task.
     */
    public void start() {
        // When disabled, no samples are collected, so the TPS getters return 0 and getAverageMSPT
        // returns 50.0.
        if (!plugin.getConfig().getBoolean("settings.tps-monitor.enabled", true)) {
            plugin.getLogger().info("[TPSMonitor] TPS monitoring is disabled in config.");
            return;
        }

        // Single runnable executed every tick
        monitorTask = new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.nanoTime();
                long currentTimeMillis = System.currentTimeMillis();

                // Record this tick's timestamp
                tickTimestamps.addLast(currentTimeMillis);

                // Record tick duration (time since last tick)
                long elapsed = now - lastTickTime;
                tickDurations.addLast(elapsed);
                lastTickTime = now;

                // Prune old timestamps beyond 60 seconds
                while (!tickTimestamps.isEmpty() && (currentTimeMillis - tickTimestamps.peekFirst()) > 60000) {
                    tickTimestamps.pollFirst();
                }

                // Keep at most 200 durations
                while (tickDurations.size() > 200) {
                    tickDurations.pollFirst();
                }

                // Check alert thresholds
                checkThresholds();
            }
        }.runTaskTimer(plugin, 1L, 1L);

        plugin.getLogger().info("[TPSMonitor] TPS monitoring started.");
    }

    /**
     * Stops the TPS monitoring task.
     */
    public void stop() {
        if (monitorTask != null) {
            monitorTask.cancel();
            monitorTask = null;
        }
        // Cleared so a later start begins with empty windows and no stale ticks.
        tickTimestamps.clear();
        tickDurations.clear();
        plugin.getLogger().info("[TPSMonitor] TPS monitoring stopped.");
    }

    /**
     * Gets the calculated TPS using a sliding window of tick timestamps.
     * Window of 1 second.
     *
     * @return current tick rate
     */
    public double getTPS1s() {
        return calculateTPS(1000);
    }

    /**
     * Gets the calculated TPS using a 10 second window.
     *
     * @return tick rate over 10 seconds
     */
    public double getTPS10s() {
        return calculateTPS(10000);
    }

    /**
     * Gets the calculated TPS using a 60 second window.
     *
     * @return tick rate over 60 seconds
     */
    public double getTPS60s() {
        return calculateTPS(60000);
    }

    /**
     * Gets the average MSPT (milliseconds per tick) over the last 100 ticks.
     *
     * @return average MSPT in milliseconds
     */
    public double getAverageMSPT() {
        long totalNanos = 0;
        int count = 0;
        for (Long duration : tickDurations) {
            totalNanos += duration;
            count++;
            if (count >= 100) break;
        }
        // With no samples it returns 50.0, the per-tick time at 20 TPS.
        if (count == 0) return 50.0; // Default when no data
        // Take the raw last 100 durations
        Object[] durations = tickDurations.toArray();
        int size = durations.length;
        int start = Math.max(0, size - 100);
        totalNanos = 0;
        count = 0;
        for (int i = start; i < size; i++) {
            totalNanos += (Long) durations[i];
            count++;
        }
        if (count == 0) return 50.0;
        return (totalNanos / (double) count) / 1_000_000.0;
    }

    /**
     * Gets a formatted TPS string with color codes.
     *
     * @return formatted TPS message
     */
    public String getFormattedTPS() {
        double tps = getTPS1s();
        double mspt = getAverageMSPT();

        String tpsColor;
        if (tps >= 18.0) {
            tpsColor = "§a"; // Green
        } else if (tps >= 15.0) {
            tpsColor = "§e"; // Yellow
        } else {
            tpsColor = "§c"; // Red
        }

        String msptColor;
        if (mspt <= 50.0) {
            msptColor = "§a";
        } else if (mspt <= 65.0) {
            msptColor = "§e";
        } else {
            msptColor = "§c";
        }

        return tpsColor + "TPS: " + String.format("%.1f", tps) + " §7| " +
               msptColor + "MSPT: " + String.format("%.1f", mspt) + "ms";
    }

    /**
     * Gets current memory usage information.
     *
     * @return formatted memory info string
     */
    public String getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Converts bytes to MiB by dividing by 1048576 (1024 * 1024). Used memory is current heap
        // minus free heap, and the percentage is taken against the maximum heap.
        long maxMemory = runtime.maxMemory() / 1048576L;
        long totalMemory = runtime.totalMemory() / 1048576L;
        long freeMemory = runtime.freeMemory() / 1048576L;
        long usedMemory = totalMemory - freeMemory;

        double percentage = (usedMemory / (double) maxMemory) * 100.0;

        String color;
        if (percentage < 60.0) {
            color = "§a";
        } else if (percentage < 85.0) {
            color = "§e";
        } else {
            color = "§c";
        }

        return color + usedMemory + "MB §7/ §f" + maxMemory + "MB " + color + "(" + String.format("%.1f", percentage) + "%)";
    }

    /**
     * Gets the plugin uptime formatted as a human-readable string.
     *
     * @return formatted uptime string
     */
    public String getUptimeFormatted() {
        // Measured from construction, not from start().
        long uptimeMillis = System.currentTimeMillis() - pluginEnableTime;
        long totalSeconds = uptimeMillis / 1000;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (hours > 0 || days > 0) {
            sb.append(hours).append("h ");
        }
        if (minutes > 0 || hours > 0 || days > 0) {
            sb.append(minutes).append("m ");
        }
        sb.append(seconds).append("s");

        return "§b" + sb.toString().trim();
    }

    /**
     * Calculates TPS over a given window in milliseconds.
     */
    private double calculateTPS(long windowMillis) {
        // Counts timestamps inside the window and divides by its length in seconds. For example,
        // 190 ticks in 10 s gives 19.0. Until a full window has passed since the first recorded
        // tick, the length is the time those ticks cover, counting 50 ms (one tick at 20 TPS) for
        // the first, so an idle server reads about 20 from its first tick on.
        long now = System.currentTimeMillis();
        long cutoff = now - windowMillis;
        Long firstTick = tickTimestamps.peekFirst();
        long coveredMillis = firstTick == null ? windowMillis : Math.min(windowMillis, now - firstTick + 50);

        int count = 0;
        for (Long timestamp : tickTimestamps) {
            if (timestamp >= cutoff) {
                count++;
            }
        }

        // TPS = ticks in window / (window in seconds)
        double windowSeconds = coveredMillis / 1000.0;
        double tps = count / windowSeconds;

        // Cap at 20 TPS (server tick rate ceiling)
        return Math.min(tps, 20.0);
    }

    /**
     * Checks TPS against configured thresholds and sends alerts if needed.
     */
    private void checkThresholds() {
        // Read on every tick, so a reloaded config applies from the next tick on.
        double lowThreshold = plugin.getConfig().getDouble("settings.tps-monitor.low-tps-threshold", 16.0);
        double criticalThreshold = plugin.getConfig().getDouble("settings.tps-monitor.critical-tps-threshold", 12.0);
        int alertIntervalSeconds = plugin.getConfig().getInt("settings.tps-monitor.alert-interval-seconds", 30);

        double tps = getTPS10s();
        if (tps >= lowThreshold) {
            return; // TPS is fine
        }

        long now = System.currentTimeMillis();
        // Multiplying by 1000L keeps the arithmetic in long. The default of 30 s gives 30,000 ms.
        long alertCooldownMillis = alertIntervalSeconds * 1000L;

        // Avoid spamming alerts
        if (now - lastAlertTime < alertCooldownMillis) {
            return;
        }
        lastAlertTime = now;

        boolean isCritical = tps < criticalThreshold;

        // Build alert message
        String alertMessage;
        if (isCritical) {
            alertMessage = ChatColor.translateAlternateColorCodes('&',
                "&c&l[CRITICAL] &4Server TPS is critically low: &c" + String.format("%.1f", tps) +
                " &7| MSPT: &c" + String.format("%.1f", getAverageMSPT()) + "ms");
        } else {
            alertMessage = ChatColor.translateAlternateColorCodes('&',
                "&e&l[WARNING] &6Server TPS is low: &e" + String.format("%.1f", tps) +
                " &7| MSPT: &e" + String.format("%.1f", getAverageMSPT()) + "ms");
        }

        // When global alerts are enabled, notify all OPs who have not muted alerts
        if (plugin.isGlobalAlertOverride()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.isOp() && !plugin.getMutedAdmins().contains(player.getUniqueId())) {
                    player.sendMessage(alertMessage);
                }
            }
        }

        // Log to console
        if (isCritical) {
            plugin.getLogger().severe("[TPS CRITICAL] TPS: " + String.format("%.1f", tps) +
                " | MSPT: " + String.format("%.1f", getAverageMSPT()) + "ms");
        } else {
            plugin.getLogger().warning("[TPS LOW] TPS: " + String.format("%.1f", tps) +
                " | MSPT: " + String.format("%.1f", getAverageMSPT()) + "ms");
        }

        // Send webhook if critical and WebhookManager is available
        if (isCritical) {
            // Only critical alerts go to the webhook. A missing sendAlert(String) or
            // getWebhookManager is skipped without any message.
            try {
                java.lang.reflect.Method method = plugin.getClass().getMethod("getWebhookManager");
                Object webhookManager = method.invoke(plugin);
                if (webhookManager != null) {
                    java.lang.reflect.Method sendMethod = webhookManager.getClass()
                        .getMethod("sendAlert", String.class);
                    sendMethod.invoke(webhookManager,
                        "[CRITICAL TPS] Server TPS: " + String.format("%.1f", tps) +
                        " | MSPT: " + String.format("%.1f", getAverageMSPT()) + "ms");
                }
            } catch (NoSuchMethodException ignored) {
                // WebhookManager not available
            } catch (Exception e) {
                plugin.getLogger().fine("[TPSMonitor] Could not send webhook: " + e.getMessage());
            }
        }
    }
}

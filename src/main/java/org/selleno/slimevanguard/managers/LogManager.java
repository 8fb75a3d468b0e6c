/*
 * Writes plugin log lines to one file per day under the plugin's logs folder, doing all file I/O
 * on a single daemon thread so callers do not wait on disk. Every overload builds a prefixed
 * message and ends in the two-argument log, which queues a task; only tasks on that thread touch
 * the current writer and date, which keeps that state consistent without locks. cleanup queues the
 * close behind pending entries, then shuts the executor down and waits up to five seconds.
 * purgeOldLogs runs on the caller's thread and deletes files by modification time.
 */
package org.selleno.slimevanguard.managers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.ViolationType;

public class LogManager {

    /**
     * SimpleDateFormat is not thread-safe and both formatters are static, so log uses them only
     * while holding the lock on DATE_FORMAT.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    private final SlimeVanguard plugin;
    private final File logsDirectory;
    /**
     * A single worker thread writes entries in the order they were submitted.
     */
    private final ExecutorService writeExecutor;

    /**
     * Date of the open file; starting as an empty string makes the first entry open a file.
     */
    private String currentDate;
    private BufferedWriter currentWriter;

    public LogManager(SlimeVanguard plugin) {
        this.plugin = plugin;
        this.logsDirectory = new File(plugin.getDataFolder(), "logs");
        this.writeExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "SlimeVanguard-LogWriter");
            // Daemon, so this thread alone does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        });

        if (!logsDirectory.exists()) {
            logsDirectory.mkdirs();
        }

        this.currentDate = "";
        this.currentWriter = null;
    }

    /**
     * Append a log line asynchronously.
     * Format: [HH:mm:ss] [CATEGORY] message
     */
    public void log(String category, String message) {
        writeExecutor.submit(() -> {
            try {
                String today;
                String time;

                // Both strings come from one Date under one lock, so date and time agree for an
                // entry written at midnight.
                synchronized (DATE_FORMAT) {
                    Date now = new Date();
                    today = DATE_FORMAT.format(now);
                    time = TIME_FORMAT.format(now);
                }

                // Check if we need to rotate to a new log file
                if (!today.equals(currentDate)) {
                    // The previous day's file is flushed and closed before the new one replaces
                    // it.
                    closeWriter();
                    File logFile = new File(logsDirectory, today + ".log");
                    // Opened in append mode, so a restart on the same day continues that day's
                    // file. The date is kept only once the file is open, so a failed open is
                    // tried again on the next entry.
                    currentWriter = new BufferedWriter(new FileWriter(logFile, true));
                    currentDate = today;
                }

                if (currentWriter != null) {
                    currentWriter.write("[" + time + "] [" + category + "] " + message);
                    currentWriter.newLine();
                    // Flushed after every entry so written lines reach the file even if the thread
                    // is stopped by shutdownNow or the JVM exits.
                    currentWriter.flush();
                }
            } catch (IOException e) {
                // The entry is dropped and the executor keeps running for later entries.
                plugin.getLogger().warning("Failed to write to log file: " + e.getMessage());
            }
        });
    }

    /**
     * Format: [PlayerName/UUID] message
     */
    public void log(String category, Player player, String message) {
        // Adds the name and UUID, so entries stay traceable after a player changes name.
        log(category, "[" + player.getName() + "/" + player.getUniqueId() + "] " + message);
    }

    /**
     * Format: [PlayerName] message
     */
    public void log(String category, String playerName, String message) {
        log(category, "[" + playerName + "] " + message);
    }

    /**
     * Format: [PlayerName/UUID] ViolationType - details
     */
    public void logViolation(Player player, ViolationType type, String details) {
        log("VIOLATION", player, type.getDisplayName() + " - " + details);
    }

    /**
     * Format: [IP] message
     */
    public void logConnection(String ip, String message) {
        log("CONNECTION", "[" + ip + "] " + message);
    }

    /**
     * Format: [AdminName/UUID] action
     */
    public void logAction(Player admin, String action) {
        log("ADMIN", admin, action);
    }

    /**
     * Close the current writer and shut down the write executor.
     */
    public void cleanup() {
        // Queued behind pending writes so they finish before the file closes; after shutdown the
        // executor accepts no tasks, and a later submit from log throws
        // RejectedExecutionException.
        writeExecutor.submit(this::closeWriter);
        writeExecutor.shutdown();
        try {
            if (!writeExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                // Entries still queued after five seconds are discarded and the running task is
                // interrupted.
                writeExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            writeExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Delete .log files older than the specified number of days.
     */
    public void purgeOldLogs(int daysToKeep) {
        // Zero or a negative value keeps every file.
        if (daysToKeep <= 0) {
            return;
        }

        // The cast to long comes before the multiplications: 30 days is 2,592,000,000 ms, which is
        // above the int maximum.
        long cutoffTime = System.currentTimeMillis() - ((long) daysToKeep * 24 * 60 * 60 * 1000);

        // listFiles returns null when the folder is missing or cannot be read, which the check
        // below handles.
        File[] logFiles = logsDirectory.listFiles((dir, name) -> name.endsWith(".log"));
        if (logFiles == null || logFiles.length == 0) {
            return;
        }

        int purgedCount = 0;
        for (File logFile : logFiles) {
            // Age comes from the modification time, not the date in the name; the file for today
            // is written on each entry, so it stays newer than the cutoff.
            if (logFile.lastModified() < cutoffTime) {
                if (logFile.delete()) {
                    purgedCount++;
                } else {
                    plugin.getLogger().warning("Failed to delete old log file: " + logFile.getName());
                }
            }
        }

        if (purgedCount > 0) {
            plugin.getLogger().info("Purged " + purgedCount + " old log file(s) older than " + daysToKeep + " days.");
        }
    }

    private void closeWriter() {
        if (currentWriter != null) {
            // The resource closes the file even when flush throws.
            try (BufferedWriter writer = currentWriter) {
                writer.flush();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to close log writer: " + e.getMessage());
            }
            currentWriter = null;
        }
    }
}

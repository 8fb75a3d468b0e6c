package org.selleno.slimevanguard.managers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.PlayerData;
import org.selleno.slimevanguard.data.ViolationType;

/**
 * Keeps violations, player data and bans in an SQLite file in the data folder.
 */
public class DatabaseManager {

    private static final Gson GSON = new Gson();

    private final SlimeVanguard plugin;
    private final ExecutorService writeExecutor;
    private Connection connection;

    public DatabaseManager(SlimeVanguard plugin) {
        this.plugin = plugin;
        // As in LogManager, one daemon thread runs the writes in order, so the connection is only
        // used from that thread once the tables exist.
        this.writeExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "SlimeVanguard-Database");
            thread.setDaemon(true);
            return thread;
        });

        File file = new File(plugin.getDataFolder(), plugin.getConfig().getString("settings.database.file", "database.db"));
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS violations (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "uuid TEXT NOT NULL, type TEXT NOT NULL, details TEXT, points INTEGER, timestamp INTEGER)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_data (uuid TEXT PRIMARY KEY, name TEXT, "
                        + "violations TEXT, total_violations INTEGER, banned INTEGER, ban_reason TEXT, "
                        + "ban_timestamp INTEGER, ban_expiry INTEGER, last_seen INTEGER)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS bans (uuid TEXT PRIMARY KEY, name TEXT, "
                        + "reason TEXT, expiry INTEGER, permanent INTEGER, timestamp INTEGER)");
            }
        } catch (SQLException e) {
            // Without a connection every write below is skipped.
            connection = null;
            plugin.getLogger().severe("Failed to open database " + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Adds one row per violation.
     */
    public void logViolation(UUID uuid, ViolationType type, String details, int points) {
        execute("INSERT INTO violations (uuid, type, details, points, timestamp) VALUES (?, ?, ?, ?, ?)",
                uuid.toString(), type.name(), details, points, System.currentTimeMillis());
    }

    /**
     * Inserts or replaces the player's row; points per type are stored as JSON.
     */
    public void savePlayerData(PlayerData data) {
        execute("INSERT OR REPLACE INTO player_data (uuid, name, violations, total_violations, banned, ban_reason, "
                        + "ban_timestamp, ban_expiry, last_seen) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                data.getUuid().toString(), data.getPlayerName(), GSON.toJson(data.getViolations()),
                data.getTotalViolations(), data.isBanned(), data.getBanReason(), data.getBanTimestamp(),
                data.getBanExpiryTimestamp(), data.getLastSeenTimestamp());
    }

    /**
     * Called by PunishmentManager through reflection, so the signature must stay exactly this.
     */
    public void saveBan(UUID uuid, String playerName, String reason, long expiryTime, boolean permanent) {
        execute("INSERT OR REPLACE INTO bans (uuid, name, reason, expiry, permanent, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
                uuid.toString(), playerName, reason, expiryTime, permanent, System.currentTimeMillis());
    }

    /**
     * Called by PunishmentManager through reflection, so the signature must stay exactly this.
     */
    public void removeBan(UUID uuid) {
        execute("DELETE FROM bans WHERE uuid = ?", uuid.toString());
    }

    /**
     * Queues one statement; the values are bound as parameters in order.
     */
    private void execute(String sql, Object... values) {
        writeExecutor.submit(() -> {
            if (connection == null) {
                return;
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                statement.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to write to database: " + e.getMessage());
            }
        });
    }

    /**
     * Close the connection after the queued writes and shut down the write executor.
     */
    public void close() {
        writeExecutor.submit(() -> {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to close database: " + e.getMessage());
            }
        });
        writeExecutor.shutdown();
        try {
            if (!writeExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                writeExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            writeExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Checks the plug-in's daily log files: a violation is written as a line of today's log, and
 * enabling the plug-in deletes logs older than the configured number of days.
 */
package org.selleno.slimevanguard.managers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.ViolationType;

class LogManagerTest extends ServerTestBase {

    @Test
    void loggedEventsAppendToTodaysFile() throws Exception {
        Player player = join("Steve");
        plugin.getViolationManager().addViolation(player, ViolationType.NUKER, "Breaks/sec: 30 (max: 25)");

        // The whole file must match, so the violation has to be its first line; (?s) lets the
        // trailing .* run over any later lines.
        waitFor(() -> todayLog().matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d] \\[VIOLATION] \\[Steve/"
                + player.getUniqueId() + "] Nuker - Breaks/sec: 30 \\(max: 25\\)\n.*"));
    }

    @Test
    void startPurgesLogsOlderThanTheConfiguredDays() throws Exception {
        server.stop();
        File old = dataFile("logs/2020-01-01.log");
        File recent = dataFile("logs/2020-01-02.log");
        Files.writeString(old.toPath(), "old");
        Files.writeString(recent.toPath(), "recent");
        // The files are 8 and 6 days old against 7 days to keep. Both names are 2020 dates, so
        // keeping the recent one shows the purge goes by modification time.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000);
        Files.writeString(dataFile("config.yml").toPath(), Files.readString(dataFile("config.yml").toPath())
                .replace("days-to-keep: 30", "days-to-keep: 7"));

        server = new org.bukkit.Server(folder.toFile());
        // The purge must already have run inside onEnable, since the checks follow the load with
        // no ticks.
        plugin = (SlimeVanguard) server.loadPlugin(getClass().getClassLoader());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}

/*
 * Checks the ban flow and the TPS monitor on a test server that drives ticks, joins and commands
 * through helpers from ServerTestBase. Each test adds a handler to the SlimeVanguard logger to
 * collect only the console lines starting with "[TPS ", and removes it afterwards. The ban test
 * moves the stored expiry into the past to show that an expired temp-ban lets the player back in,
 * and the TPS tests set thresholds below and above any real rate to show when alerts do and do not
 * fire.
 */
package org.selleno.slimevanguard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.data.ViolationType;

class BanAndTpsTest extends ServerTestBase {

    /**
     * A thread-safe list, because records can be published from the thread running the server loop
     * while the test reads.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only TPS lines are kept, so other log output never counts toward the assertions.
            if (record.getMessage().startsWith("[TPS ")) {
                logged.add(record.getMessage());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void captureLog() {
        // The named logger is shared for the whole JVM, so the handler is added per test and
        // removed after it, or handlers would pile up from test to test.
        Logger.getLogger("SlimeVanguard").addHandler(handler);
    }

    @AfterEach
    void releaseLog() {
        Logger.getLogger("SlimeVanguard").removeHandler(handler);
    }

    @Test
    void autoTempBanKicksAtJoinUntilItExpires() throws Exception {
        set("settings.violation-manager.points.killaura", 50);
        Player steve = join("Steve");
        plugin.getViolationManager().addViolation(steve, ViolationType.KILLAURA, "x");
        // One tick lets the kick take effect before the online check.
        ticks(1);
        assertFalse(steve.isOnline());

        Player again = join("Steve");
        ticks(1);
        assertFalse(again.isOnline());
        assertTrue(again.getKickMessage().contains("You are temporarily banned."));

        // Putting the expiry a millisecond in the past makes the next join find the ban expired;
        // the log line is written off the test thread, so waitFor polls for it.
        plugin.getViolationManager().getPlayerData(steve).setBanExpiryTimestamp(System.currentTimeMillis() - 1);
        Player later = join("Steve");
        ticks(1);
        assertTrue(later.isOnline());
        waitFor(() -> todayLog().contains("Temp-ban expired, player unbanned on join."));
    }

    @Test
    void kickWritesItsLineToTodaysLog() throws Exception {
        plugin.getPunishmentManager().kick(join("Steve"), "griefing");
        waitFor(() -> todayLog().contains("[KICK] [Steve] griefing"));
    }

    @Test
    void idleServerReadsTwentyTpsAndRaisesNoAlert() throws Exception {
        // Bounds with room for a loaded machine; a rate counted over the whole 10 s window still
        // fails them, as it read 6.0 here and alerted from the first tick on.
        set("settings.tps-monitor.low-tps-threshold", 1.0);
        Player admin = op("Admin");
        // The real server loop runs on its own thread for three seconds so the 10 s window holds
        // ticks at the natural rate; the "stop" command ends run and join waits for it.
        Thread loop = new Thread(server::run);
        loop.start();
        Thread.sleep(3000);
        double tps = plugin.getTPSMonitor().getTPS10s();
        server.queueCommand("stop");
        loop.join();

        assertTrue(tps > 10.0, "TPS " + tps);
        assertFalse(told(admin, "TPS"));
        assertTrue(logged.isEmpty(), logged.toString());
    }

    @Test
    void tpsAlertsReachUnmutedOpsTheConsoleAndOnCriticalTheWebhook() throws Exception {
        BlockingQueue<String> posts = webhookPosts();
        set("settings.tps-monitor.low-tps-threshold", 30.0);
        set("settings.tps-monitor.critical-tps-threshold", 25.0);
        set("settings.tps-monitor.alert-interval-seconds", 0);
        Player admin = op("Admin");
        Player muted = op("Muted");
        // Muted through the command itself, so the check below covers the real toggle path.
        command(muted, "sv alerts");

        // TPS never exceeds 20, so whatever a hand-driven tick reads is under both thresholds, and
        // after the second no rate is under a critical threshold of 0.
        ticks(1);
        assertTrue(told(admin, "[CRITICAL] Server TPS is critically low: "));
        assertTrue(posts.poll(5, TimeUnit.SECONDS).startsWith("{\"content\":\"[CRITICAL TPS] Server TPS: "));
        set("settings.tps-monitor.critical-tps-threshold", 0.0);
        ticks(1);
        assertTrue(told(admin, "[WARNING] Server TPS is low: "));
        assertFalse(told(muted, "TPS"));
        // The critical line comes first and the low line second, matching the two ticks.
        assertTrue(logged.get(0).startsWith("[TPS CRITICAL] TPS: "));
        assertTrue(logged.get(1).startsWith("[TPS LOW] TPS: "));
    }
}

package org.selleno.slimevanguard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.data.ViolationType;

class BanAndTpsTest extends ServerTestBase {

    @Test
    void autoTempBanKicksAtJoinUntilItExpires() throws Exception {
        set("settings.violation-manager.points.killaura", 50);
        Player steve = join("Steve");
        plugin.getViolationManager().addViolation(steve, ViolationType.KILLAURA, "x");
        ticks(1);
        assertFalse(steve.isOnline());

        Player again = join("Steve");
        ticks(1);
        assertFalse(again.isOnline());
        assertTrue(again.getKickMessage().contains("You are temporarily banned."));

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
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("SlimeVanguard").addHandler(handler);
        try {
            Player admin = op("Admin");
            Thread loop = new Thread(server::run);
            loop.start();
            Thread.sleep(3000);
            double tps = plugin.getTPSMonitor().getTPS10s();
            server.queueCommand("stop");
            loop.join();

            assertTrue(tps > 18.0, "TPS " + tps);
            assertFalse(told(admin, "TPS"));
            assertTrue(logged.stream().noneMatch(message -> message.startsWith("[TPS ")), logged.toString());
        } finally {
            Logger.getLogger("SlimeVanguard").removeHandler(handler);
        }
    }
}

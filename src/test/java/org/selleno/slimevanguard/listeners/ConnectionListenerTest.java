/*
 * Joins players from fixed 127.0.x addresses to check the anti-bot layer. It covers a per-address
 * limit, a server-wide join-rate limit and a lockdown that only operators get through. It also
 * covers a freeze that blocks walking for new players until 20 ticks pass. Switching the feature
 * off lets every join and move through.
 */
package org.selleno.slimevanguard.listeners;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;

class ConnectionListenerTest extends ServerTestBase {

    @Test
    void antiBotThrottlesAddressesAndFloodsAndFreezesNewPlayers() throws Exception {
        // Three logins from one address are let in; the fourth is kicked.
        for (int i = 0; i < 3; i++) {
            assertTrue(server.join("Bot" + i, "127.0.1.1").isOnline());
        }
        Player fourth = server.join("Bot3", "127.0.1.1");
        assertFalse(fourth.isOnline());
        assertTrue(fourth.getKickMessage().contains("Too many connections from your IP"));

        // The login refused per address is not counted toward the flood.
        set("settings.anti-bot.max-joins-per-10-seconds", 4);
        Player fresh = join("Fresh");
        // Bot0 to Bot2 plus Fresh make four counted joins, which is the limit, so Late as the
        // fifth is refused.
        Player late = join("Late");
        assertFalse(late.isOnline());
        assertTrue(late.getKickMessage().contains("high join rates"));
        // The blocked login is logged off the main thread, hence the poll.
        waitFor(() -> todayLog().contains("[CONNECTION] [127.0.1.1] Blocked Bot3: IP throttle"));

        Location step = fresh.getLocation().add(2, 0, 0);
        Location turn = new Location(world("world"), 0.7, 64, 0.7, 90f, 0f);
        assertTrue(fresh.move(step).isCancelled());
        // A 0.2-block shift with a head turn gets through even while the player is frozen.
        assertFalse(fresh.move(turn).isCancelled());
        ticks(20);
        // After 20 ticks the freeze has ended, so the same 2-block step passes.
        assertFalse(fresh.move(step).isCancelled());
    }

    @Test
    void operatorsAndDisabledAntiBotPassEveryCheck() {
        Player admin = op("Admin");
        server.quit(admin);
        plugin.getConnectionListener().setLockdown(true);
        // Operator status lets Admin in during lockdown, while Steve from the same address is
        // refused.
        assertTrue(server.join("Admin", "127.0.2.1").isOnline());
        assertFalse(server.join("Steve", "127.0.2.1").isOnline());

        set("settings.anti-bot.enabled", false);
        for (int i = 0; i < 5; i++) {
            // Five joins from one address go past the three-per-address limit seen in the test
            // above, yet all of them pass.
            assertTrue(server.join("Guest" + i, "127.0.2.2").isOnline());
        }
        Player guest = server.getPlayerExact("Guest0");
        assertFalse(guest.move(guest.getLocation().add(2, 0, 0)).isCancelled());
    }
}

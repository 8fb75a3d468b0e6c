/*
 * Drives each /sv subcommand as an op named Admin or as the console and checks both what the
 * sender is told and what changes on the server, in the log file or in the database. Settings are
 * changed through the base class before a command runs, and writes made off the test thread are
 * awaited with waitFor. The last test sends a batch of wrong inputs and checks that each produces
 * exactly one reply, changes nothing and leaves no admin log line.
 */
package org.selleno.slimevanguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.data.ViolationType;

class CommandTest extends ServerTestBase {

    private Player admin;
    private ConsoleCommandSender console;

    @BeforeEach
    void joinAdmin() {
        admin = op("Admin");
        console = server.getConsoleSender();
    }

    @Test
    void alertsMutesAndUnmutesTheAdmin() {
        set("settings.redstone-protection.max-redstone-changes-per-second", 0);
        command(admin, "sv alerts");
        assertTrue(told(admin, "Alerts are now muted"));
        call(new BlockRedstoneEvent(world("world").getBlockAt(0, 64, 0), 0, 15));
        assertFalse(told(admin, "High redstone activity"));

        command(admin, "slimevanguard alerts");
        assertTrue(told(admin, "Alerts are now on"));
        // The second toggle removes the admin again, leaving the set empty.
        assertTrue(plugin.getMutedAdmins().isEmpty());
    }

    @Test
    void lockdownRefusesNewPlayers() {
        command(admin, "sv lockdown on");
        assertTrue(told(admin, "Lockdown is now on"));
        assertFalse(join("Steve").isOnline());

        command(admin, "sv lockdown off");
        assertTrue(join("Alex").isOnline());
    }

    @Test
    void purgeRemovesTheNewestEntitiesOverTheLimit() {
        set("settings.entity-limiter.enabled", false);
        World world = world("world");
        for (int i = 0; i < 4; i++) {
            world.spawnEntity(new Location(world, 40, 64, 40), EntityType.ZOMBIE);
            ticks(1);
        }
        set("settings.entity-limiter.max-entities-per-chunk", 1);

        command(console, "sv purge world");
        // The reply is checked in raw form, so the colour code "§e" sits before the count.
        assertTrue(console.getMessages().get(console.getMessages().size() - 1).contains("Removed §e3"));
        // The oldest zombie, alive for four ticks, is the one kept, so the three newer ones are
        // the ones removed.
        assertEquals(4, world.getEntities().get(0).getTicksLived());
        assertEquals(1, world.getEntities().size());
    }

    @Test
    void purgeWithoutWorldTakesTheAdminsChunk() {
        set("settings.entity-limiter.max-entities-per-chunk", 0);
        // This first item is spawned while the limit is 0; only the second, spawned with the
        // limiter off, is still there to be purged, hence a count of 1.
        world("world").spawnEntity(admin.getLocation(), EntityType.ITEM);
        set("settings.entity-limiter.enabled", false);
        world("world").spawnEntity(admin.getLocation(), EntityType.ITEM);

        command(admin, "sv purge");
        assertTrue(told(admin, "Removed 1 entities."));
        assertTrue(world("world").getEntities().isEmpty());
    }

    @Test
    void tpsShowsRatesMemoryAndUptime() {
        // Twenty ticks give the monitor readings before the rates are shown.
        ticks(20);
        command(admin, "sv tps");
        assertTrue(told(admin, "| MSPT: "));
        assertTrue(told(admin, "| 60s: "));
        assertTrue(told(admin, "Memory: "));
        assertTrue(told(admin, "Uptime: "));
    }

    @Test
    void infoListsPointsLogAndBanStateOfAnOfflinePlayer() {
        Player steve = join("Steve");
        plugin.getViolationManager().addViolation(steve, ViolationType.FLY, "hovering");
        // The player quits before the lookup, so info must find data for an offline player.
        server.quit(steve);

        command(admin, "sv info steve");
        // One FLY violation is worth 15 points under the default config.
        assertTrue(told(admin, "Steve - 15 pts"));
        assertTrue(told(admin, "Fly: 15"));
        assertTrue(told(admin, "Fly - hovering (+15 pts)"));
        assertTrue(told(admin, "Auto-banned: no"));
        assertTrue(told(admin, "Player is not banned."));
    }

    @Test
    void topOrdersByPointsAndHonoursTheCount() {
        plugin.getViolationManager().addViolation(join("Low"), ViolationType.SPAM, "x");
        plugin.getViolationManager().addViolation(join("High"), ViolationType.NUKER, "x");

        command(admin, "sv top 1");
        // The exact message list also proves that only the header and one line were sent for a
        // count of 1.
        assertEquals(List.of("§c[SlimeVanguard] §fTop violators:", "§e1. §fHigh §7- §c25 pts"), admin.getMessages());
    }

    @Test
    void resetClearsOneTypeOrEverything() throws Exception {
        Player steve = join("Steve");
        plugin.getViolationManager().addViolation(steve, ViolationType.FLY, "x");
        plugin.getViolationManager().addViolation(steve, ViolationType.SPEED, "x");

        command(admin, "sv reset Steve fly");
        assertEquals(0, points(steve, ViolationType.FLY));
        assertEquals(12, points(steve, ViolationType.SPEED));
        // The save runs on the database thread, so the test polls until the stored JSON holds only
        // SPEED.
        waitFor(() -> "{\"SPEED\":12}".equals(query("SELECT violations FROM player_data")));

        command(admin, "sv reset Steve");
        assertTrue(told(admin, "Reset all violations of Steve"));
        assertEquals(0, plugin.getViolationManager().getPlayerData(steve).getTotalViolationPoints());
    }

    @Test
    void warnTellsThePlayerAndLogsTheAdmin() throws Exception {
        Player steve = join("Steve");
        command(admin, "sv warn Steve stop that now");
        assertTrue(told(steve, "[WARNING] stop that now"));
        // The admin log line carries the name and UUID followed by the command as typed.
        waitFor(() -> todayLog().contains("[ADMIN] [Admin/" + admin.getUniqueId() + "] /sv warn Steve stop that now"));
    }

    @Test
    void kickTakesThePlayerOfflineAndPostsTheWebhook() throws Exception {
        BlockingQueue<String> posts = webhookPosts();
        Player steve = join("Steve");
        command(admin, "sv kick Steve griefing");
        assertFalse(steve.isOnline());
        assertTrue(steve.getKickMessage().contains("Reason: §fgriefing"));
        assertEquals("{\"content\":\"[KICK] Player: Steve | Reason: griefing\"}", posts.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void tempbanAndBanRefuseTheNextLogin() throws Exception {
        Player steve = join("Steve");
        command(console, "sv tempban Steve 30 x-ray");
        // Thirty minutes are shown as "30m 0s".
        assertTrue(steve.getKickMessage().contains("Duration: §e30m 0s"));
        assertFalse(join("Steve").isOnline());

        Player alex = join("Alex");
        command(console, "sv ban Alex hacks");
        assertTrue(alex.getKickMessage().contains("Duration: §cPermanent"));
        assertTrue(join("Alex").getKickMessage().contains("Reason: §fhacks"));
        // The permanent flag is stored as the integer 1.
        waitFor(() -> "1".equals(query("SELECT permanent FROM bans WHERE name = 'Alex'")));
    }

    @Test
    void unbanPardonsByName() throws Exception {
        join("Steve");
        command(console, "sv ban Steve hacks");
        command(admin, "sv unban steve");

        assertTrue(told(admin, "Unbanned Steve"));
        assertTrue(join("Steve").isOnline());
        // Pardoning deletes the row, so the query finds no name.
        waitFor(() -> query("SELECT name FROM bans") == null);
    }

    @Test
    void reloadAppliesChangedSettings() throws Exception {
        // The file on disk is edited rather than the loaded config, so only reload can pick up the
        // shorter scan interval.
        Files.writeString(dataFile("config.yml").toPath(), Files.readString(dataFile("config.yml").toPath())
                .replace("scan-interval-minutes: 10", "scan-interval-minutes: 1"));
        command(admin, "sv reload");
        assertTrue(told(admin, "Configuration reloaded."));

        Player steve = join("Steve");
        ticks(21);
        steve.getInventory().setItem(3, new ItemStack(Material.JIGSAW));
        // 1200 ticks are one minute at 20 ticks per second, the new scan interval.
        ticks(1200);
        assertNull(steve.getInventory().getItem(3));
    }

    @Test
    void mistakesAnswerOneLineAndChangeNothing() throws Exception {
        Player steve = join("Steve");
        steve.setOp(false);
        List<String> lines = List.of("sv", "sv dance", "sv lockdown maybe", "sv purge nowhere", "sv info",
                "sv info Nobody", "sv top many", "sv reset Steve flying", "sv kick Nobody x", "sv warn Steve",
                "sv tempban Steve soon x", "sv unban Steve");
        // Creates Steve's data so that reset reaches the type check and fails there rather than on
        // the name.
        plugin.getViolationManager().getPlayerData(steve);
        for (String line : lines) {
            command(admin, line);
            // Every wrong input must produce exactly one line.
            assertEquals(1, admin.getMessages().size(), line);
        }
        command(steve, "sv tps");
        assertTrue(told(steve, "You do not have permission"));
        int before = console.getMessages().size();
        // The console can't toggle alerts, and it gets exactly one line back.
        command(console, "sv alerts");
        assertEquals(before + 1, console.getMessages().size());

        assertTrue(steve.isOnline());
        assertFalse(plugin.getConnectionListener().isLockdown());
        command(admin, "sv tps");
        waitFor(() -> todayLog().contains("/sv tps"));
        // Splitting with -1 keeps a trailing empty part, so the count of parts minus one is the
        // number of [ADMIN] lines: only the successful sv tps.
        assertEquals(1, todayLog().split("\\[ADMIN]", -1).length - 1);
    }
}

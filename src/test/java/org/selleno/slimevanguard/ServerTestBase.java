/*
 * Base for every listener test: each test gets a new server rooted in a JUnit temporary folder
 * with the plug-in already loaded. Helpers drive it by joining players, firing events, ticking and
 * editing the live config. Config edits go straight to the plug-in's in-memory configuration, so
 * they act on the next event with no reload. Work done off the main thread (log files, SQLite
 * rows, webhook posts) is observed through waitFor, query, todayLog and webhookPosts. The optional
 * webhook server is shut down after the game server stops.
 */
package org.selleno.slimevanguard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.selleno.slimevanguard.data.ViolationType;

/**
 * Starts the stand-in server in a fresh folder with SlimeVanguard loaded from the test class path,
 * as the server loads it from its jar.
 */
public abstract class ServerTestBase {

    @TempDir
    protected Path folder;
    protected Server server;
    protected SlimeVanguard plugin;
    /**
     * Last octet of the address join hands out; it rises with each join so no two test players
     * share an IP.
     */
    private int nextAddress = 1;
    private HttpServer webhook;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(folder.toFile());
        // The test's own class loader holds the plug-in classes, so the cast gives tests direct
        // access to its managers and listeners.
        plugin = (SlimeVanguard) server.loadPlugin(getClass().getClassLoader());
    }

    @AfterEach
    void stopServer() {
        server.stop();
        if (webhook != null) {
            // Only set when a test called webhookPosts; stopped with no grace period.
            webhook.stop(0);
        }
    }

    /** Points settings.webhook.url at a local server and returns the bodies posted to it. */
    protected BlockingQueue<String> webhookPosts() throws IOException {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/hook", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Length -1 sends a 204 with no body. The request body is queued only after the reply
            // is closed, so a poll that receives it knows the exchange is over.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            posts.add(body);
        });
        webhook.start();
        set("settings.webhook.enabled", true);
        set("settings.webhook.url", "http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook");
        return posts;
    }

    /** Joins from an address of its own, so the per-IP throttle stays out of the way. */
    protected Player join(String name) {
        return server.join(name, "127.0.0." + nextAddress++);
    }

    protected Player op(String name) {
        Player player = join(name);
        player.setOp(true);
        return player;
    }

    protected World world(String name) {
        return server.getWorld(name);
    }

    protected void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    protected void set(String path, Object value) {
        plugin.getConfig().set(path, value);
    }

    protected <T extends Event> T call(T event) {
        return server.getPluginManager().callEvent(event);
    }

    protected void command(CommandSender sender, String line) {
        if (sender instanceof Player player) {
            // Cleared first so that told afterwards sees only the replies to this command.
            player.getMessages().clear();
        }
        server.dispatchCommand(sender, line);
    }

    protected int points(Player player, ViolationType type) {
        return plugin.getViolationManager().getPlayerData(player).getViolationPoints(type);
    }

    /** Whether any message the player got contains the text, colours aside. */
    protected static boolean told(Player player, String text) {
        return player.getMessages().stream().anyMatch(message -> ChatColor.stripColor(message).contains(text));
    }

    protected File dataFile(String name) {
        return new File(folder.toFile(), "plugins/SlimeVanguard/" + name);
    }

    protected String todayLog() throws IOException {
        File log = dataFile("logs/" + LocalDate.now() + ".log");
        // The file is named by today's ISO date. A missing file reads as empty, so waitFor keeps
        // polling instead of throwing.
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    /** The first column of the first row, from the plug-in's database file. */
    protected String query(String sql) throws SQLException {
        // Opens a new connection on each call, so it sees whatever the plug-in has committed to
        // database.db; returns null when no row matches.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFile("database.db"));
             ResultSet result = connection.createStatement().executeQuery(sql)) {
            return result.next() ? result.getString(1) : null;
        }
    }

    /** Polls for work done off the main thread: logs, database writes, webhooks. */
    protected static void waitFor(Check check) throws Exception {
        // Gives up after 5 seconds, rechecking every 20 ms; the failure comes from assertTrue.
        long deadline = System.currentTimeMillis() + 5000;
        while (!check.holds()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not reached within 5 s");
            Thread.sleep(20);
        }
    }

    /**
     * Unlike a Supplier, holds may throw, so lambdas can call query or todayLog directly.
     */
    protected interface Check {
        boolean holds() throws Exception;
    }
}

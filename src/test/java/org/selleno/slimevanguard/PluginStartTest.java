package org.selleno.slimevanguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.Test;

class PluginStartTest extends ServerTestBase {

    @Test
    void enableWritesConfigAndRegistersListeners() {
        assertTrue(dataFile("config.yml").exists());
        Player player = join("Steve");
        Block block = world("world").getBlockAt(3, 64, 3);
        block.setType(Material.BEDROCK);

        assertTrue(call(new BlockPlaceEvent(block, player)).isCancelled());
    }

    @Test
    void violationWritesDatabaseRowAndPostsWebhook() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/hook", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            posts.add(body);
        });
        webhook.start();
        try {
            set("settings.webhook.enabled", true);
            set("settings.webhook.url", "http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook");
            Player player = join("Steve");
            Block block = world("world").getBlockAt(3, 64, 3);
            block.setType(Material.BARRIER);
            call(new BlockPlaceEvent(block, player));

            assertEquals("{\"content\":\"[Illegal Placement] Steve: Attempted to place: BARRIER at 3, 64, 3 (Points: 10)\"}",
                    posts.poll(5, TimeUnit.SECONDS));
            waitFor(() -> "ILLEGAL_PLACEMENT".equals(query("SELECT type FROM violations WHERE uuid = '"
                    + player.getUniqueId() + "' AND points = 10")));
        } finally {
            webhook.stop(0);
        }
    }

    @Test
    void stopCancelsEveryTaskAndEndsTheWriters() throws Exception {
        server.stop();

        assertTrue(server.getScheduler().getPendingTasks().isEmpty());
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("SlimeVanguard-")));
    }
}

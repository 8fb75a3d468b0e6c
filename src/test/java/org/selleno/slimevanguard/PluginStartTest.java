/*
 * Checks the plug-in end to end once the server has loaded it. Enabling it writes the default
 * config and registers its listeners. A blocked placement reaches both a local JSON webhook and
 * the SQLite violations table. Stopping the server leaves no scheduled task and no thread whose
 * name starts with SlimeVanguard-.
 */
package org.selleno.slimevanguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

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

        // Cancellation shows two things: the listeners were registered on enable, and the
        // untouched default blocked list already refuses bedrock.
        assertTrue(call(new BlockPlaceEvent(block, player)).isCancelled());
    }

    @Test
    void violationWritesDatabaseRowAndPostsWebhook() throws Exception {
        BlockingQueue<String> posts = webhookPosts();
        Player player = join("Steve");
        Block block = world("world").getBlockAt(3, 64, 3);
        block.setType(Material.BARRIER);
        call(new BlockPlaceEvent(block, player));

        // The webhook is posted off the main thread, so the body is awaited for up to 5 seconds
        // rather than read at once.
        assertEquals("{\"content\":\"[Illegal Placement] Steve: Attempted to place: BARRIER at 3, 64, 3 (Points: 10)\"}",
                posts.poll(5, TimeUnit.SECONDS));
        // The row is also written asynchronously, so the query is retried until an
        // ILLEGAL_PLACEMENT row worth 10 points exists for this player.
        waitFor(() -> "ILLEGAL_PLACEMENT".equals(query("SELECT type FROM violations WHERE uuid = '"
                + player.getUniqueId() + "' AND points = 10")));
    }

    @Test
    void stopCancelsEveryTaskAndEndsTheWriters() throws Exception {
        // The server is stopped inside the test so the writer threads can be checked; stopServer
        // calls stop again afterwards.
        server.stop();

        assertTrue(server.getScheduler().getPendingTasks().isEmpty());
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("SlimeVanguard-")));
    }
}

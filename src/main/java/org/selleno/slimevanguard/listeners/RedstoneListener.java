/*
 * Limits redstone activity in each chunk with a sliding one-second window of event times. Each
 * redstone event drops times older than one second from its chunk's deque and appends the current
 * time. If the count is then above the configured maximum, the event keeps its old current and ops
 * may be alerted, at most once per chunk every five seconds. A repeating task clears empty windows
 * and old cooldowns, and stopCleanupTask cancels it.
 */
package org.selleno.slimevanguard.listeners;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.scheduler.BukkitTask;
import org.selleno.slimevanguard.SlimeVanguard;

public class RedstoneListener implements Listener {
   private final SlimeVanguard plugin;
   /**
    * For each chunk key, the times in milliseconds of recent redstone events, oldest first because
    * each one is appended at the end.
    */
   private final ConcurrentHashMap<String, ConcurrentLinkedDeque<Long>> redstoneChanges = new ConcurrentHashMap<>();
   /**
    * For each chunk key, the time of the last alert attempt, used for the five-second cooldown.
    */
   private final ConcurrentHashMap<String, Long> alertCooldowns = new ConcurrentHashMap<>();
   private BukkitTask cleanupTask;

   public RedstoneListener(SlimeVanguard plugin) {
      this.plugin = plugin;
      startCleanupTask();
   }

   @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
   public void onRedstone(BlockRedstoneEvent event) {
      if (!plugin.getConfig().getBoolean("settings.redstone-protection.enabled", true)) {
         return;
      }

      Block block = event.getBlock();
      Chunk chunk = block.getChunk();
      // The key holds the world name and the chunk coordinates, so each world's chunk has its own
      // window.
      String chunkKey = block.getWorld().getName() + ":" + getChunkKey(chunk.getX(), chunk.getZ());
      long now = System.currentTimeMillis();
      long windowMs = 1000L;

      ConcurrentLinkedDeque<Long> timestamps = redstoneChanges.computeIfAbsent(chunkKey, k -> new ConcurrentLinkedDeque<>());
      // Purging before appending makes the size count only the last 1000 ms, this event included.
      // With the default of 150, the 151st event within a second is held back, and so is each
      // later one while the rate stays above 150.
      purgeOldEntries(timestamps, now, windowMs);
      timestamps.addLast(now);

      int maxChanges = plugin.getConfig().getInt("settings.redstone-protection.max-redstone-changes-per-second", 150);
      int currentRate = timestamps.size();

      if (currentRate > maxChanges) {
         // Keeping the old current leaves the block's power unchanged. The held-back event's time
         // still counts toward the rate.
         event.setNewCurrent(event.getOldCurrent());
         alertOps(chunkKey, block, currentRate, now);
      }
   }

   private void alertOps(String chunkKey, Block block, int rate, long now) {
      long cooldownMs = 5000L;
      Long lastAlert = alertCooldowns.get(chunkKey);
      // After an alert at t = 0, the next one for that chunk can come no sooner than t = 5000.
      if (lastAlert != null && now - lastAlert < cooldownMs) {
         return;
      }
      // The cooldown is stamped before the global flag is checked, so an attempt that sends
      // nothing still starts the cooldown.
      alertCooldowns.put(chunkKey, now);

      if (!plugin.isGlobalAlertOverride()) {
         return;
      }

      String messageTemplate = plugin.getConfig().getString("messages.redstone-alert",
         "&c[SlimeVanguard] &eHigh redstone activity in {world} at chunk ({x}, {z}) - Rate: {rate}/s");

      String worldName = block.getWorld().getName();
      int chunkX = block.getChunk().getX();
      int chunkZ = block.getChunk().getZ();

      String message = ChatColor.translateAlternateColorCodes('&', messageTemplate
         .replace("{world}", worldName)
         .replace("{x}", String.valueOf(chunkX))
         .replace("{z}", String.valueOf(chunkZ))
         .replace("{rate}", String.valueOf(rate))
      );

      for (Player player : Bukkit.getOnlinePlayers()) {
         // A null muted set is treated as no admins muted.
         if (player.isOp() && (plugin.getMutedAdmins() == null || !plugin.getMutedAdmins().contains(player.getUniqueId()))) {
            player.sendMessage(message);
         }
      }
   }

   private void purgeOldEntries(ConcurrentLinkedDeque<Long> deque, long now, long windowMs) {
      long cutoff = now - windowMs;
      while (!deque.isEmpty()) {
         Long first = deque.peekFirst();
         // Timestamps are in order, so purging stops at the first one inside the window. An entry
         // exactly at the cutoff is kept.
         if (first != null && first < cutoff) {
            deque.pollFirst();
         } else {
            break;
         }
      }
   }

   // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits.
   private long getChunkKey(int chunkX, int chunkZ) {
      return (((long) chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
   }

   private void startCleanupTask() {
      // Runs on the main thread, as redstone events do, every 1200 ticks (60 s), so a window an
      // event has fetched is never dropped before it records. It drops empty windows and
      // cooldowns older than 10 s, which is past the 5-second cooldown.
      cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
         long now = System.currentTimeMillis();
         long windowMs = 1000L;

         Iterator<Map.Entry<String, ConcurrentLinkedDeque<Long>>> it = redstoneChanges.entrySet().iterator();
         while (it.hasNext()) {
            Map.Entry<String, ConcurrentLinkedDeque<Long>> entry = it.next();
            ConcurrentLinkedDeque<Long> deque = entry.getValue();
            purgeOldEntries(deque, now, windowMs);
            if (deque.isEmpty()) {
               it.remove();
            }
         }

         // Cooldowns older than 10 s are removed.
         long cooldownCleanupThreshold = now - 10000L;
         Iterator<Map.Entry<String, Long>> cooldownIt = alertCooldowns.entrySet().iterator();
         while (cooldownIt.hasNext()) {
            Map.Entry<String, Long> entry = cooldownIt.next();
            if (entry.getValue() < cooldownCleanupThreshold) {
               cooldownIt.remove();
            }
         }
      }, 1200L, 1200L);
   }

   public void stopCleanupTask() {
      // Setting the field to null after cancelling makes a second call do nothing.
      if (cleanupTask != null && !cleanupTask.isCancelled()) {
         cleanupTask.cancel();
         cleanupTask = null;
      }
   }
}

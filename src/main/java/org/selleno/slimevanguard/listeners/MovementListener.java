/*
 * Watches each move of a player who is not op, looking for long rising flight and for horizontal
 * speed over a limit. Per-player state lives in concurrent maps keyed by UUID. onPlayerMove runs
 * the fly check and then the speed check. The fly check records the ground position that both
 * checks use as the teleport target. Each check needs a configured number of violations in a row
 * before it teleports the player, alerts staff and the console, records a violation and resets its
 * counter. onPlayerQuit drops all state for the player who left.
 */
package org.selleno.slimevanguard.listeners;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.ViolationType;

public class MovementListener implements Listener {
   private final SlimeVanguard plugin;
   /**
    * Number of rising or level airborne moves in a row. It is reset to 0 on the ground, in an
    * exempt state, and after a flag.
    */
   private final ConcurrentHashMap<UUID, Integer> airTicks = new ConcurrentHashMap<>();
   /**
    * Number of moves past maxAirTicks since the last reset. Because airTicks keeps growing while
    * the player stays airborne, each such move adds one.
    */
   private final ConcurrentHashMap<UUID, Integer> flyViolations = new ConcurrentHashMap<>();
   /**
    * The last ground origin for each player, used as the teleport target by both checks.
    */
   private final ConcurrentHashMap<UUID, Location> safeLocations = new ConcurrentHashMap<>();
   // {x * 1000, z * 1000, timestamp in ms}
   private final ConcurrentHashMap<UUID, long[]> lastPositions = new ConcurrentHashMap<>();
   /**
    * Over-limit speed samples in a row. Any sample within the limit, or any exempt sample, resets
    * it to 0.
    */
   private final ConcurrentHashMap<UUID, Integer> speedViolations = new ConcurrentHashMap<>();

   public MovementListener(SlimeVanguard plugin) {
      this.plugin = plugin;
   }

   /**
    * ignoreCancelled skips moves that an earlier listener has already cancelled.
    */
   @EventHandler(
      priority = EventPriority.HIGH,
      ignoreCancelled = true
   )
   public void onPlayerMove(PlayerMoveEvent event) {
      Player player = event.getPlayer();
      if (player.isOp()) {
         return;
      }

      handleAntiFly(player, event);
      handleAntiSpeed(player, event);
   }

   private void handleAntiFly(Player player, PlayerMoveEvent event) {
      boolean enabled = plugin.getConfig().getBoolean("settings.anti-fly.enabled", true);
      if (!enabled) {
         return;
      }

      int maxAirTicks = plugin.getConfig().getInt("settings.anti-fly.max-air-ticks", 80);
      int violationThreshold = plugin.getConfig().getInt("settings.anti-fly.violation-threshold", 3);
      UUID uuid = player.getUniqueId();

      // In these states both fly counters reset, but the stored safe location is left as it was.
      if (player.getGameMode() == GameMode.CREATIVE || 
          player.getGameMode() == GameMode.SPECTATOR || 
          player.getAllowFlight() || 
          player.isGliding() || 
          player.isClimbing() || 
          player.hasPotionEffect(PotionEffectType.LEVITATION) || 
          player.isInWater() || 
          player.isInLava()) {
         airTicks.put(uuid, 0);
         flyViolations.put(uuid, 0);
         return;
      }

      Location to = event.getTo();
      if (to == null) {
         return;
      }

      if (player.isOnGround()) {
         airTicks.put(uuid, 0);
         flyViolations.put(uuid, 0);
         // This is the only place safe locations are stored, so the speed check falls back to the
         // move's origin when anti-fly is disabled. The origin is the spot on the ground; storing
         // the destination would send a speeding player to where they sped to.
         safeLocations.put(uuid, event.getFrom().clone());
      } else if (to.getY() >= event.getFrom().getY()) {
         // Counts rising or level move events, not server ticks; falling moves add no air time.
         // With the defaults of 80 and 3, the flag fires on the 83rd such airborne move.
         int currentAirTicks = airTicks.getOrDefault(uuid, 0) + 1;
         airTicks.put(uuid, currentAirTicks);

         if (currentAirTicks > maxAirTicks) {
            int currentViolations = flyViolations.getOrDefault(uuid, 0) + 1;
            flyViolations.put(uuid, currentViolations);

            if (currentViolations >= violationThreshold) {
               Location safeLocation = safeLocations.get(uuid);
               if (safeLocation != null) {
                  // With no ground position recorded yet, the player is sent to the top of the
                  // highest block at the destination column, shifted 0.5 to the block centre and
                  // raised 1.0 to stand on it.
                  player.teleport(safeLocation);
               } else {
                  Location fallback = to.getWorld().getHighestBlockAt(to).getLocation().add(0.5, 1.0, 0.5);
                  player.teleport(fallback);
               }

               String alertMessage = plugin.colorize("&c[SlimeVanguard] &e" + player.getName() + 
                  " &fwas flagged for &cFLY HACK &fin world &e" + 
                  (to.getWorld() != null ? to.getWorld().getName() : "unknown") + 
                  " &f(violations: &c" + currentViolations + "&f)");

               alertAdmins(alertMessage);

               String details = "Air ticks: " + currentAirTicks + ", Violations: " + currentViolations + 
                  ", World: " + (to.getWorld() != null ? to.getWorld().getName() : "unknown");
               
               if (plugin.getViolationManager() != null) {
                  plugin.getViolationManager().addViolation(player, ViolationType.FLY, details);
               }

               // Resetting after a flag means the next flag needs a full new run of air moves and
               // violations.
               airTicks.put(uuid, 0);
               flyViolations.put(uuid, 0);
            }
         }
      }
   }

   private void handleAntiSpeed(Player player, PlayerMoveEvent event) {
      boolean enabled = plugin.getConfig().getBoolean("settings.anti-speed.enabled", true);
      if (!enabled) {
         return;
      }

      double maxBlocksPerSecond = plugin.getConfig().getDouble("settings.anti-speed.max-blocks-per-second", 15.0);
      int violationThreshold = plugin.getConfig().getInt("settings.anti-speed.violation-threshold", 5);
      UUID uuid = player.getUniqueId();

      Location to = event.getTo();
      if (to == null) {
         return;
      }

      // Wall-clock milliseconds, so speed is measured in real seconds whatever the server tick
      // rate.
      long now = System.currentTimeMillis();
      long[] lastData = lastPositions.get(uuid);

      // A player's first move only seeds the sample, and nothing is measured yet.
      if (lastData == null) {
         lastPositions.put(uuid, new long[]{(long)(to.getX() * 1000), (long)(to.getZ() * 1000), now});
         return;
      }

      long elapsed = now - lastData[2];
      // A sample under 100 ms old is skipped without being replaced, so the next measurement still
      // starts from the older point and covers at least 100 ms.
      if (elapsed < 100) {
         return;
      }

      // Dividing by 1000 turns the stored thousandths back into blocks, and the earlier truncation
      // loses less than a millimetre.
      double lastX = lastData[0] / 1000.0;
      double lastZ = lastData[1] / 1000.0;

      double dx = to.getX() - lastX;
      double dz = to.getZ() - lastZ;
      // Only X and Z count, so falling or climbing adds no speed. For example, 2 blocks east and 2
      // north in 200 ms gives √8 ≈ 2.83 blocks over 0.2 s ≈ 14.14 b/s, which is under the default
      // of 15.
      double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

      double seconds = elapsed / 1000.0;
      double blocksPerSecond = horizontalDistance / seconds;

      // The sample is stored before the exemption check, so exempt movement still moves the
      // reference point and is not counted later.
      lastPositions.put(uuid, new long[]{(long)(to.getX() * 1000), (long)(to.getZ() * 1000), now});

      if (player.isInsideVehicle() || 
          player.getAllowFlight() || 
          player.isFlying() || 
          player.isGliding() || 
          player.hasPotionEffect(PotionEffectType.SPEED)) {
         speedViolations.put(uuid, 0);
         return;
      }

      // With the defaults, 5 samples in a row above 15 b/s cause a flag, and one sample within the
      // limit starts the count over.
      if (blocksPerSecond > maxBlocksPerSecond) {
         int currentViolations = speedViolations.getOrDefault(uuid, 0) + 1;
         speedViolations.put(uuid, currentViolations);

         if (currentViolations >= violationThreshold) {
            Location safeLocation = safeLocations.get(uuid);
            if (safeLocation != null) {
               player.teleport(safeLocation);
            } else {
               player.teleport(event.getFrom());
            }

            String alertMessage = plugin.colorize("&c[SlimeVanguard] &e" + player.getName() + 
               " &fwas flagged for &cSPEED HACK &f(speed: &e" 
               + String.format("%.2f", blocksPerSecond) + " b/s&f, violations: &c" + 
               currentViolations + "&f)");

            alertAdmins(alertMessage);

            String details = "Speed: " + String.format("%.2f", blocksPerSecond) + 
               " blocks/s (max: " + maxBlocksPerSecond + "), Violations: " + currentViolations;
            
            if (plugin.getViolationManager() != null) {
               plugin.getViolationManager().addViolation(player, ViolationType.SPEED, details);
            }

            // Resetting after a flag means the next flag needs a full new run of over-limit
            // samples.
            speedViolations.put(uuid, 0);
         }
      } else {
         speedViolations.put(uuid, 0);
      }
   }

   @EventHandler
   public void onPlayerQuit(PlayerQuitEvent event) {
      UUID uuid = event.getPlayer().getUniqueId();
      airTicks.remove(uuid);
      flyViolations.remove(uuid);
      safeLocations.remove(uuid);
      lastPositions.remove(uuid);
      speedViolations.remove(uuid);
   }

   /**
    * Sends the message to every online player who is op or has slimevanguard.alerts, and always to
    * the console.
    */
   private void alertAdmins(String message) {
      for (Player online : Bukkit.getOnlinePlayers()) {
         if (online.isOp() || online.hasPermission("slimevanguard.alerts")) {
            online.sendMessage(message);
         }
      }
      Bukkit.getConsoleSender().sendMessage(message);
   }
}

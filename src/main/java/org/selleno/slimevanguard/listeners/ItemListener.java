/*
 * Removes items that the config marks as illegal from the inventories of players who are not op.
 * An item is illegal if its material is on a blocked list, if any applied or stored enchantment is
 * above a configured level, or, unless an override is set, if its stack is larger than its maximum
 * size. Checks run on a repeating timer, one second after a player joins, on every inventory click
 * and item drop, and two ticks after a container opens. Every check goes through isIllegalItem,
 * and each item removed is reported through notifyIllegalItem. The constructor builds the blocked
 * set and the timer from config, and reload rebuilds both.
 */
package org.selleno.slimevanguard.listeners;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.ViolationType;

public final class ItemListener implements Listener {
   private final SlimeVanguard plugin;
   /**
    * Materials parsed from settings.illegal-items.blocked-materials. isIllegalItem reads this set
    * on every check, so a reload takes effect at once.
    */
   private final Set<Material> blockedMaterials = new HashSet<>();
   /**
    * Scheduler id of the repeating scan. It is -1 while no task is scheduled, either because the
    * feature is disabled or because the task was stopped, and stopScanTask relies on that value.
    */
   private int scanTaskId = -1;


   public ItemListener(SlimeVanguard plugin) {
      this.plugin = plugin;
      loadBlockedMaterials();
      startScanTask();
   }

   private void loadBlockedMaterials() {
      // Clearing first makes a reload replace the previous list instead of adding to it.
      blockedMaterials.clear();
      List<String> blocked = plugin.getConfig().getStringList("settings.illegal-items.blocked-materials");

      for (String matName : blocked) {
         try {
            // Upper-casing lets the config use any case, so "bedrock" resolves to BEDROCK. A name
            // with no matching constant throws, and is logged and skipped, so the other entries
            // still load.
            Material mat = Material.valueOf(matName.toUpperCase());
            blockedMaterials.add(mat);
         } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("[ItemListener] Unknown material in blocked list: " + matName);
         }
      }
   }

   private void startScanTask() {
      // When the feature is disabled, no timer is scheduled and scanTaskId stays -1.
      if (!plugin.getConfig().getBoolean("settings.illegal-items.enabled", true)) return;

      int intervalMinutes = plugin.getConfig().getInt("settings.illegal-items.scan-interval-minutes", 10);
      // Minutes become ticks at 20 per second, so the default of 10 gives 10 × 60 × 20 = 12000.
      // The first run also waits one full interval.
      long intervalTicks = intervalMinutes * 60L * 20L;

      scanTaskId = new BukkitRunnable() {
         @Override
         public void run() {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
               if (player.isOp()) continue;
               scanPlayerInventory(player);
            }
         }
      }.runTaskTimer(plugin, intervalTicks, intervalTicks).getTaskId();
   }

   public void stopScanTask() {
      if (scanTaskId != -1) {
         plugin.getServer().getScheduler().cancelTask(scanTaskId);
         scanTaskId = -1;
      }
   }

   public void reload() {
      loadBlockedMaterials();
      // Stopping before starting keeps a single timer. Without it the old task would keep running
      // and its id would be lost. startScanTask reads enabled and interval again, so a config
      // change applies here.
      stopScanTask();
      startScanTask();
   }

   @EventHandler(priority = EventPriority.HIGHEST)
   public void onPlayerJoin(PlayerJoinEvent event) {
      if (!plugin.getConfig().getBoolean("settings.illegal-items.enabled", true)) return;
      if (!plugin.getConfig().getBoolean("settings.illegal-items.scan-on-join", true)) return;

      Player player = event.getPlayer();
      if (player.isOp()) return;

      // The scan runs 20 ticks (one second) after the join, and the online check skips a player
      // who left in that time.
      new BukkitRunnable() {
         @Override
         public void run() {
            if (player.isOnline()) {
               scanPlayerInventory(player);
            }
         }
      }.runTaskLater(plugin, 20L);
   }

   @EventHandler(priority = EventPriority.HIGHEST)
   public void onInventoryClick(InventoryClickEvent event) {
      if (!(event.getWhoClicked() instanceof Player)) return;

      Player player = (Player) event.getWhoClicked();
      if (player.isOp()) return;
      if (!plugin.getConfig().getBoolean("settings.illegal-items.enabled", true)) return;

      ItemStack item = event.getCurrentItem();
      // The clicked slot and the cursor are checked separately, and either one cancels the click
      // and clears only that stack.
      if (item != null && isIllegalItem(item)) {
         event.setCancelled(true);
         event.setCurrentItem(null);
         notifyIllegalItem(player, item);
      }

      ItemStack cursor = event.getCursor();
      if (cursor != null && isIllegalItem(cursor)) {
         event.setCancelled(true);
         event.getView().setCursor(null);
         notifyIllegalItem(player, cursor);
      }
   }

   @EventHandler(priority = EventPriority.HIGHEST)
   public void onPlayerDropItem(PlayerDropItemEvent event) {
      Player player = event.getPlayer();
      if (player.isOp()) return;
      if (!plugin.getConfig().getBoolean("settings.illegal-items.enabled", true)) return;

      ItemStack item = event.getItemDrop().getItemStack();
      // The dropped entity is removed from the world, so the item is destroyed rather than
      // returned. The drop event itself is not cancelled.
      if (isIllegalItem(item)) {
         event.getItemDrop().remove();
         notifyIllegalItem(player, item);
      }
   }

   @EventHandler(priority = EventPriority.HIGHEST)
   public void onInventoryOpen(InventoryOpenEvent event) {
      if (!(event.getPlayer() instanceof Player)) return;
      Player player = (Player) event.getPlayer();
      if (player.isOp()) return;
      if (!plugin.getConfig().getBoolean("settings.illegal-items.enabled", true)) return;

      // The scan runs two ticks later, and reads whatever top inventory the player has open at
      // that moment.
      new BukkitRunnable() {
         @Override
         public void run() {
            if (player.isOnline()) {
               scanOpenInventory(player);
            }
         }
      }.runTaskLater(plugin, 2L);
   }

   /**
    * Slots are collected in a first pass and cleared in a second. Each illegal stack sends its own
    * notification, so three bad slots give three messages and three violations.
    */
   public void scanPlayerInventory(Player player) {
      if (player.isOp()) return;

      PlayerInventory inventory = player.getInventory();
      List<Integer> slotsToRemove = new ArrayList<>();

      for (int i = 0; i < inventory.getSize(); i++) {
         ItemStack item = inventory.getItem(i);
         if (item != null && isIllegalItem(item)) {
            slotsToRemove.add(i);
            notifyIllegalItem(player, item);
         }
      }

      for (int slot : slotsToRemove) {
         inventory.setItem(slot, null);
      }
   }

   private void scanOpenInventory(Player player) {
      if (player.isOp()) return;
      // Only the top inventory of the open view (the container) is scanned here. The player's own
      // slots are left to scanPlayerInventory.
      Inventory topInv = player.getOpenInventory().getTopInventory();
      if (topInv == null) return;

      for (int i = 0; i < topInv.getSize(); i++) {
         ItemStack item = topInv.getItem(i);
         if (item != null && isIllegalItem(item)) {
            topInv.setItem(i, null);
            notifyIllegalItem(player, item);
         }
      }
   }

   private boolean isIllegalItem(ItemStack item) {
      // Null and AIR count as legal, so empty slots end the check early.
      if (item == null || item.getType() == Material.AIR) return false;

      if (blockedMaterials.contains(item.getType())) return true;

      // Checks run in order: blocked material, then enchantment levels, then stack size, and the
      // first match returns true. With the default limit of 5, Sharpness 6 is illegal and
      // Sharpness 5 is not.
      int maxEnchantLevel = plugin.getConfig().getInt("settings.illegal-items.max-enchant-level", 5);
      if (item.hasItemMeta()) {
         ItemMeta meta = item.getItemMeta();
         if (meta != null) {
            Map<Enchantment, Integer> enchants = item.getEnchantments();
            for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
               if (entry.getValue() > maxEnchantLevel) return true;
            }

            // Stored enchantments, such as those on enchanted books, are read from their own map
            // and held to the same limit.
            if (meta instanceof EnchantmentStorageMeta) {
               EnchantmentStorageMeta storageMeta = (EnchantmentStorageMeta) meta;
               for (Map.Entry<Enchantment, Integer> entry : storageMeta.getStoredEnchants().entrySet()) {
                  if (entry.getValue() > maxEnchantLevel) return true;
               }
            }
         }
      }

      boolean overrideStackSize = plugin.getConfig().getBoolean("settings.illegal-items.max-stack-size-override", false);
      // With the override off, 65 of an item whose maximum is 64 is illegal. A material that
      // reports a maximum of 0 or less is never flagged for size.
      if (!overrideStackSize && item.getAmount() > item.getMaxStackSize() && item.getMaxStackSize() > 0) {
         return true;
      }

      return false;
   }

   /**
    * Messages the player, then adds a violation and a log entry when those managers exist. When
    * the global alert flag is on, it also messages every op who is not in the muted set.
    */
   private void notifyIllegalItem(Player player, ItemStack item) {
      String msg = plugin.formatMessage("messages.illegal-item-removed",
         "{item}", item.getType().name(),
         "{amount}", String.valueOf(item.getAmount())
      );
      player.sendMessage(msg);

      if (plugin.getViolationManager() != null) {
         plugin.getViolationManager().addViolation(player, ViolationType.ILLEGAL_ITEM,
            "Illegal item: " + item.getType().name() + " x" + item.getAmount());
      }

      if (plugin.getLogManager() != null) {
         plugin.getLogManager().logViolation(player, ViolationType.ILLEGAL_ITEM,
            "Removed illegal item: " + item.getType().name() + " x" + item.getAmount());
      }

      if (plugin.isGlobalAlertOverride()) {
         String alert = plugin.colorize("&c&l[ILLEGAL ITEM] &e" + player.getName()
            + " &7had illegal item: &c" + item.getType().name() + " &7x" + item.getAmount());
         for (Player admin : plugin.getServer().getOnlinePlayers()) {
            if (admin.isOp() && !plugin.getMutedAdmins().contains(admin.getUniqueId())) {
               admin.sendMessage(alert);
            }
         }
      }
   }
}

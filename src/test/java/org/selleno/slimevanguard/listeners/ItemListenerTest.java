/*
 * Puts illegal items into players' inventories and checks that the plug-in removes them wherever
 * they appear. That covers the scan after joining, inventory clicks, drops and opened containers.
 * Each removal adds illegal-item points, tells the player and alerts operators who have not muted
 * alerts. Items are judged by enchantment level, stack size and blocked material, and a config
 * option relaxes the stack-size rule.
 */
package org.selleno.slimevanguard.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.junit.jupiter.api.Test;
import org.selleno.slimevanguard.ServerTestBase;
import org.selleno.slimevanguard.data.ViolationType;

class ItemListenerTest extends ServerTestBase {

    /**
     * addUnsafeEnchantment allows levels above the normal maximum, such as 10.
     */
    private static ItemStack sword(int sharpness) {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.addUnsafeEnchantment(Enchantment.SHARPNESS, sharpness);
        return sword;
    }

    @Test
    void joinScanRemovesBlockedItems() {
        Player player = join("Steve");
        player.getInventory().setItem(5, new ItemStack(Material.BEDROCK));
        // The join scan is expected to have run within 20 ticks of joining.
        ticks(20);

        assertNull(player.getInventory().getItem(5));
        assertTrue(told(player, "Removed illegal item: BEDROCK x1"));
        // One illegal item is worth 15 points at the default weight; the next test lowers that
        // weight to 1.
        assertEquals(15, points(player, ViolationType.ILLEGAL_ITEM));
    }

    @Test
    void clickDropAndOpenRemoveIllegalItems() {
        set("settings.violation-manager.points.illegal-item", 1);
        Player admin = op("Admin");
        Player player = join("Steve");
        player.getInventory().setItem(0, sword(10));
        // Raw slot 5 is the first slot below the 5-slot crafting view.
        assertTrue(call(new InventoryClickEvent(player.getOpenInventory(), 5)).isCancelled());
        assertNull(player.getInventory().getItem(0));

        // 65 is one more than a full stone stack of 64, so the dropped entity is removed.
        Item drop = world("world").dropItem(player.getLocation(), new ItemStack(Material.STONE, 65));
        call(new PlayerDropItemEvent(player, drop));
        assertFalse(drop.isValid());

        Inventory chest = new Inventory(27);
        chest.setItem(4, new ItemStack(Material.BARRIER));
        player.openInventory(chest);
        // The opened container is expected to be checked within 2 ticks.
        ticks(2);
        assertNull(chest.getItem(4));
        assertTrue(told(admin, "[ILLEGAL ITEM] Steve had illegal item: BARRIER x1"));
    }

    @Test
    void limitsOverridesAndMutedOps() {
        Player admin = op("Admin");
        plugin.getMutedAdmins().add(admin.getUniqueId());
        Player player = join("Steve");
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        ((EnchantmentStorageMeta) book.getItemMeta()).getStoredEnchants().put(Enchantment.SHARPNESS, 6);
        player.getInventory().setItem(0, sword(5));
        player.getInventory().setItem(1, book);
        player.getInventory().setItem(2, new ItemStack(Material.STONE, 65));
        set("settings.illegal-items.max-stack-size-override", true);

        plugin.getItemListener().scanPlayerInventory(player);
        // Sharpness 5 on the sword passes and sharpness 6 on the book is removed. The override
        // lets the 65-stone stack stay.
        assertNotNull(player.getInventory().getItem(0));
        assertNull(player.getInventory().getItem(1));
        assertNotNull(player.getInventory().getItem(2));
        // Admin muted alerts above, so no alert arrives despite the book being removed.
        assertFalse(told(admin, "ILLEGAL ITEM"));
    }
}

// Stand-in for the Paper API, not the real server: 36 storage slots, 4 armour slots and the off
// hand (slot 40); the main hand is slot 0. An empty hand reads as an AIR stack.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    private static final int OFF_HAND = 40;

    public PlayerInventory() {
        super(41);
    }

    private ItemStack inSlot(int slot) {
        ItemStack item = getItem(slot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public ItemStack getItemInMainHand() {
        return inSlot(0);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    public ItemStack getItemInOffHand() {
        return inSlot(OFF_HAND);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}

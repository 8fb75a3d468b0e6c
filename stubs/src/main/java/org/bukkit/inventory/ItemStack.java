// Stand-in for the Paper API, not the real server: a stack of one material; enchantments live in
// its meta, which is made on first use (stored enchantments for enchanted books).
package org.bukkit.inventory;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        if (meta == null) {
            meta = type == Material.ENCHANTED_BOOK ? new EnchantmentStorageMeta() : new ItemMeta();
        }
        return meta;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : Map.copyOf(meta.getEnchants());
    }

    /** Adds the enchantment at any level, past the vanilla maximum too. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        getItemMeta().getEnchants().put(enchantment, level);
    }
}

// Stand-in for the Paper API, not the real server: an enchanted book's stored enchantments.
package org.bukkit.inventory.meta;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta {

    private final Map<Enchantment, Integer> storedEnchants = new EnumMap<>(Enchantment.class);

    public Map<Enchantment, Integer> getStoredEnchants() {
        return storedEnchants;
    }
}

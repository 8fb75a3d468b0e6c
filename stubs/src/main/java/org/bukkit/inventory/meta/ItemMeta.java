// Stand-in for the Paper API, not the real server: the enchantments applied to an item.
package org.bukkit.inventory.meta;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class ItemMeta {

    private final Map<Enchantment, Integer> enchants = new EnumMap<>(Enchantment.class);

    public Map<Enchantment, Integer> getEnchants() {
        return enchants;
    }
}

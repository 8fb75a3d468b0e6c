// Stand-in for the Paper API, not the real server.
package org.bukkit.enchantments;

public enum Enchantment {
    SHARPNESS
}

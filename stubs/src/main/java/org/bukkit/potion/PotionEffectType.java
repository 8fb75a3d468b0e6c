// Stand-in for the Paper API, not the real server.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED,
    LEVITATION
}

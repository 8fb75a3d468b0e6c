// Stand-in for the Paper API, not the real server: the materials the plug-in, its config and its tests name.
package org.bukkit;

public enum Material {
    AIR(false, 64),
    WATER(false, 64),
    LAVA(false, 64),
    LADDER(false, 64),
    STONE(true, 64),
    NETHERRACK(true, 64),
    BEDROCK(true, 64),
    BARRIER(true, 64),
    COMMAND_BLOCK(true, 64),
    CHAIN_COMMAND_BLOCK(true, 64),
    REPEATING_COMMAND_BLOCK(true, 64),
    STRUCTURE_BLOCK(true, 64),
    JIGSAW(true, 64),
    RESPAWN_ANCHOR(true, 64),
    RED_BED(true, 1),
    DIAMOND_SWORD(false, 1),
    ENCHANTED_BOOK(false, 1);

    private final boolean solid;
    private final int maxStackSize;

    Material(boolean solid, int maxStackSize) {
        this.solid = solid;
        this.maxStackSize = maxStackSize;
    }

    public boolean isSolid() {
        return solid;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}

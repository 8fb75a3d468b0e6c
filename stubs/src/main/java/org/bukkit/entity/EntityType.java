// Stand-in for the Paper API, not the real server: entity types, living ones marked.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true),
    ZOMBIE(true),
    ITEM(false),
    ITEM_FRAME(false),
    PAINTING(false),
    ENDER_PEARL(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}

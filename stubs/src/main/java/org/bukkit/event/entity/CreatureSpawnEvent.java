// Stand-in for the Paper API, not the real server: a living entity about to enter its world.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class CreatureSpawnEvent extends EntitySpawnEvent {

    public CreatureSpawnEvent(Entity entity) {
        super(entity);
    }
}

// Stand-in for the Paper API, not the real server: an entity with a place, an age in ticks and a type.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Entity {

    private final UUID uuid;
    private final EntityType type;
    protected Location location;
    private int ticksLived;
    private boolean valid = true;
    private Entity vehicle;

    public Entity(Location location, EntityType type) {
        this(UUID.randomUUID(), location, type);
    }

    protected Entity(UUID uuid, Location location, EntityType type) {
        this.uuid = uuid;
        this.location = location.clone();
        this.type = type;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    public int getTicksLived() {
        return ticksLived;
    }

    /** Called by the stand-in server once a tick. */
    public void tick() {
        ticksLived++;
    }

    /** Seats the passenger on this entity. */
    public boolean addPassenger(Entity passenger) {
        passenger.vehicle = this;
        return true;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
        location.getWorld().getEntities().remove(this);
    }
}

// Stand-in for the Paper API, not the real server: a thrown ender pearl and who threw it.
package org.bukkit.entity;

public class EnderPearl extends Entity {

    private final Entity shooter;

    public EnderPearl(Entity shooter) {
        super(shooter.getLocation(), EntityType.ENDER_PEARL);
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}

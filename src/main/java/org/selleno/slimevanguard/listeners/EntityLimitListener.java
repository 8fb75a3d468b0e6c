package org.selleno.slimevanguard.listeners;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.selleno.slimevanguard.SlimeVanguard;

/**
 * Entity Limiter: prevents entity-overload lag by capping the number of entities in any
 * one chunk. When a new entity would exceed the chunk limit, alerts operators and
 * cancels the spawn.
 *
 * <p>Uses {@link CreatureSpawnEvent} and {@link EntitySpawnEvent} at HIGH priority
 * with {@code ignoreCancelled = true} — spawns already cancelled are skipped.</p>
 *
 * <p>Excluded entity types (default: player, item_frame, painting) are never blocked.</p>
 */
public class EntityLimitListener implements Listener {

    private final SlimeVanguard plugin;

    public EntityLimitListener(SlimeVanguard plugin) {
        this.plugin = plugin;
    }

    // =========================================================================
    // CreatureSpawnEvent
    // =========================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        boolean enabled = plugin.getConfig().getBoolean("settings.entity-limiter.enabled", true);
        if (!enabled) return;

        EntityType entityType = event.getEntityType();
        // The set is rebuilt from config on every spawn, so edits apply at once. Invalid names are
        // warned about again on each call.
        Set<EntityType> excludedTypes = getExcludedTypes();
        if (excludedTypes.contains(entityType)) return;

        Chunk chunk = event.getLocation().getChunk();
        int maxEntities = plugin.getConfig().getInt("settings.entity-limiter.max-entities-per-chunk", 50);

        int entityCount = countNonExcludedEntities(chunk, excludedTypes);
        // The comparison uses >=, so a chunk already at the limit refuses the next spawn. With the
        // default 50, the 51st non-excluded entity is cancelled. The count comes from the chunk
        // holding the spawn location.
        if (entityCount >= maxEntities) {
            event.setCancelled(true);
            alertOps(chunk, entityCount, maxEntities, entityType);
        }
    }

    // =========================================================================
    // EntitySpawnEvent (catches non-creature spawns like items, arrows, etc.)
    // =========================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        boolean enabled = plugin.getConfig().getBoolean("settings.entity-limiter.enabled", true);
        if (!enabled) return;

        // Avoid double-processing CreatureSpawnEvents (they are also delivered here as EntitySpawnEvents)
        if (event instanceof CreatureSpawnEvent) return;

        // The same limit and exclusions apply here as for creatures.
        EntityType entityType = event.getEntityType();
        Set<EntityType> excludedTypes = getExcludedTypes();
        if (excludedTypes.contains(entityType)) return;

        Chunk chunk = event.getLocation().getChunk();
        int maxEntities = plugin.getConfig().getInt("settings.entity-limiter.max-entities-per-chunk", 50);

        int entityCount = countNonExcludedEntities(chunk, excludedTypes);
        if (entityCount >= maxEntities) {
            event.setCancelled(true);
            alertOps(chunk, entityCount, maxEntities, entityType);
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Counts entities in the chunk that are not of an excluded type.
     *
     * @param chunk         the chunk to count in
     * @param excludedTypes the set of entity types to skip
     * @return the count of non-excluded entities
     */
    private int countNonExcludedEntities(Chunk chunk, Set<EntityType> excludedTypes) {
        Entity[] entities = chunk.getEntities();
        int count = 0;
        for (Entity entity : entities) {
            if (!excludedTypes.contains(entity.getType())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds the set of excluded entity types from configuration.
     * The {@code excluded-types} config key is a list of entity type names to never cap.
     * If the list is empty in config, defaults to [player, item_frame, painting].
     *
     * @return the set of EntityType values that SHOULD be excluded from limits
     */
    private Set<EntityType> getExcludedTypes() {
        List<String> excludedTypeNames = plugin.getConfig().getStringList(
                "settings.entity-limiter.excluded-types");

        // Default excluded types when the config list is empty
        if (excludedTypeNames.isEmpty()) {
            // A missing key also lands here, because getStringList returns an empty list. PLAYER
            // is part of the defaults.
            return EnumSet.of(
                    EntityType.PLAYER,
                    EntityType.ITEM_FRAME,
                    EntityType.PAINTING
            );
        }

        Set<EntityType> excluded = EnumSet.noneOf(EntityType.class);
        for (String typeName : excludedTypeNames) {
            // Blank names are skipped silently. Only unknown names produce a warning.
            if (typeName == null || typeName.isEmpty()) continue;
            try {
                // Matching ignores case and surrounding whitespace, so " item_frame " becomes
                // ITEM_FRAME.
                EntityType type = EntityType.valueOf(typeName.toUpperCase().trim());
                excluded.add(type);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid entity type in entity-limiter excluded-types: "
                        + typeName);
            }
        }
        // Always exclude players regardless of config
        excluded.add(EntityType.PLAYER);
        return excluded;
    }

    /**
     * Alert all online operators about the entity limit being reached.
     *
     * @param chunk       the chunk where the limit was reached
     * @param entityCount the current entity count
     * @param maxEntities the configured maximum
     * @param entityType  the entity type that was blocked from spawning
     */
    private void alertOps(Chunk chunk, int entityCount, int maxEntities, EntityType entityType) {
        String message = ChatColor.translateAlternateColorCodes('&',
                "&c[SlimeVanguard] &eEntity limit reached in &f"
                        + chunk.getWorld().getName() + " &eat chunk (&f"
                        + chunk.getX() + "&e, &f" + chunk.getZ() + "&e) - &f"
                        + entityCount + "&e/&f" + maxEntities + " &eentities. Blocked: &f"
                        + entityType.name());

        // Only operators are alerted. Permission holders and the console are not.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.isOp()) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Purges excess entities from a chunk. Removes the newest entities first,
     * keeping the oldest ones. Does NOT remove excluded entity types.
     *
     * @param chunk the chunk to purge
     * @return the number of entities removed
     */
    public int purgeChunk(Chunk chunk) {
        if (chunk == null) return 0;

        int maxEntities = plugin.getConfig().getInt("settings.entity-limiter.max-entities-per-chunk", 50);
        Set<EntityType> excludedTypes = getExcludedTypes();

        Entity[] allEntities = chunk.getEntities();
        List<Entity> removable = new ArrayList<>();
        for (Entity entity : allEntities) {
            if (!excludedTypes.contains(entity.getType())) {
                removable.add(entity);
            }
        }

        // Excluded types neither count toward the limit nor get removed.
        if (removable.size() <= maxEntities) return 0;

        // Sort by ticks lived (oldest first) so we keep old entities
        removable.sort(Comparator.comparingInt(Entity::getTicksLived).reversed());

        // Example: 60 removable entities with a limit of 50 gives 10 to remove. After the
        // descending ticks-lived sort, indices 50 to 59 hold the 10 youngest.
        int toRemove = removable.size() - maxEntities;
        int removed = 0;
        // Remove from the end (newest entities first)
        for (int i = removable.size() - 1; i >= maxEntities && removed < toRemove; i--, removed++) {
            // The loop stops at index maxEntities, which gives exactly toRemove iterations.
            Entity entity = removable.get(i);
            entity.remove();
        }
        return removed;
    }

    /**
     * Purges excess entities from every loaded chunk in the world.
     * Keeps the oldest entities and removes the newest ones down to the limit.
     *
     * @param world the world to purge
     * @return total number of entities removed
     */
    public int purgeWorld(World world) {
        if (world == null) return 0;
        int totalRemoved = 0;
        // Only loaded chunks are visited. Unloaded chunks keep all their entities.
        for (Chunk chunk : world.getLoadedChunks()) {
            totalRemoved += purgeChunk(chunk);
        }
        return totalRemoved;
    }
}

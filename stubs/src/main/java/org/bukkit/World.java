// Stand-in for the Paper API, not the real server: a flat world (stone below y 64, air above) whose
// blocks can be set by position, with chunks and the entities spawned into it.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.inventory.ItemStack;

public class World {

    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;

    private final String name;
    private final Environment environment;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getTypeAt(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, y < 64 ? Material.STONE : Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(x + "," + y + "," + z, type);
    }

    /** The topmost block that is not air in the column of the location. */
    public Block getHighestBlockAt(Location location) {
        int y = MAX_HEIGHT - 1;
        while (y > MIN_HEIGHT && getTypeAt(location.getBlockX(), y, location.getBlockZ()) == Material.AIR) {
            y--;
        }
        return getBlockAt(location.getBlockX(), y, location.getBlockZ());
    }

    /** A chunk is loaded once anything has looked it up. */
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), key -> new Chunk(this, x, z));
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    /** Fires CreatureSpawnEvent for living types, EntitySpawnEvent for others; adds the entity unless cancelled. */
    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = new Entity(location, type);
        EntitySpawnEvent event = type.isAlive() ? new CreatureSpawnEvent(entity) : new EntitySpawnEvent(entity);
        if (!Bukkit.getPluginManager().callEvent(event).isCancelled()) {
            add(entity);
        }
        return entity;
    }

    public Item dropItem(Location location, ItemStack item) {
        Item drop = new Item(location, item);
        add(drop);
        return drop;
    }

    /** An entity loads the chunk it stands in. */
    private void add(Entity entity) {
        entity.getLocation().getChunk();
        entities.add(entity);
    }
}

// Stand-in for the Paper API, not the real server: a player with the state the plug-in reads, the
// messages they were told, and the host's moves, inventory views and kicks.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {

    private final String name;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Set<PotionEffectType> potionEffects = ConcurrentHashMap.newKeySet();
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openInventory;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean gliding;
    private String kickMessage;

    /** The UUID is the offline-mode one, taken from the name, so a rejoin keeps it. */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location, EntityType.PLAYER);
        this.name = name;
        this.openInventory = new InventoryView(this, new Inventory(5));
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().contains(this);
    }

    public boolean isOp() {
        return Bukkit.getServer().isOp(getUniqueId());
    }

    public void setOp(boolean op) {
        Bukkit.getServer().setOp(getUniqueId(), op);
    }

    /** Every permission the plug-in declares defaults to op. */
    @Override
    public boolean hasPermission(String permission) {
        return isOp();
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    /** Everything this player was told, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    public void kick(Component reason) {
        kickPlayer(((TextComponent) reason).content());
    }

    /** Records the reason and, when online, takes the player offline with a PlayerQuitEvent. */
    public void kickPlayer(String message) {
        kickMessage = message;
        if (isOnline()) {
            Bukkit.getServer().quit(this);
        }
    }

    /** The last kick or login refusal this player saw. */
    public String getKickMessage() {
        return kickMessage;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    /** Stands in for the client moving: fires PlayerMoveEvent and moves unless cancelled or teleported. */
    public PlayerMoveEvent move(Location to) {
        Location before = location;
        PlayerMoveEvent event = Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(this, before.clone(), to));
        if (!event.isCancelled() && location == before) {
            location = to.clone();
        }
        return event;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    /** On the ground when the block just under the feet is solid. */
    public boolean isOnGround() {
        return location.getWorld().getTypeAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01),
                location.getBlockZ()).isSolid();
    }

    public boolean isClimbing() {
        return location.getBlock().getType() == Material.LADDER;
    }

    public boolean isInWater() {
        return location.getBlock().getType() == Material.WATER;
    }

    public boolean isInLava() {
        return location.getBlock().getType() == Material.LAVA;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return potionEffects.contains(type);
    }

    public void addPotionEffect(PotionEffectType type) {
        potionEffects.add(type);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    /** Fires InventoryOpenEvent and opens the inventory unless it is cancelled. */
    public InventoryView openInventory(Inventory top) {
        InventoryView view = new InventoryView(this, top);
        if (!Bukkit.getPluginManager().callEvent(new InventoryOpenEvent(view)).isCancelled()) {
            openInventory = view;
        }
        return openInventory;
    }
}

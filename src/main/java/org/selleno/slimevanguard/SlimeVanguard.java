/*
 * Builds the plugin's managers and listeners on enable, hands each one this instance so they reach
 * one another through the getters below, and wires the admin command. Config is saved and loaded
 * first, because the constructors and start calls read their settings from it. The muted-admin set
 * lives here so that the command and any code deciding who gets alerts share one copy. On disable
 * the background tasks are stopped first, and the log and database are closed last.
 */
package org.selleno.slimevanguard;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.selleno.slimevanguard.commands.SlimeVanguardCommand;
import org.selleno.slimevanguard.listeners.BlockListener;
import org.selleno.slimevanguard.listeners.ChatListener;
import org.selleno.slimevanguard.listeners.CombatListener;
import org.selleno.slimevanguard.listeners.ConnectionListener;
import org.selleno.slimevanguard.listeners.EntityLimitListener;
import org.selleno.slimevanguard.listeners.ItemListener;
import org.selleno.slimevanguard.listeners.MovementListener;
import org.selleno.slimevanguard.listeners.RedstoneListener;
import org.selleno.slimevanguard.listeners.WorldListener;
import org.selleno.slimevanguard.managers.DatabaseManager;
import org.selleno.slimevanguard.managers.LogManager;
import org.selleno.slimevanguard.managers.PunishmentManager;
import org.selleno.slimevanguard.managers.TPSMonitor;
import org.selleno.slimevanguard.managers.ViolationManager;
import org.selleno.slimevanguard.managers.WebhookManager;

/**
 * Main class: creates the managers, registers the listeners and the admin command, and stops
 * every task and closes the log and the database on disable.
 */
public class SlimeVanguard extends JavaPlugin {

    /** Operators who turned alerts off with /sv alerts. */
    private final Set<UUID> mutedAdmins = ConcurrentHashMap.newKeySet();

    /**
     * Set once in onEnable and read through the getters; until onEnable has run they are null.
     */
    private LogManager logManager;
    private DatabaseManager databaseManager;
    private WebhookManager webhookManager;
    private ViolationManager violationManager;
    private PunishmentManager punishmentManager;
    private TPSMonitor tpsMonitor;
    private ConnectionListener connectionListener;
    private EntityLimitListener entityLimitListener;
    private ItemListener itemListener;
    private RedstoneListener redstoneListener;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder only when none is there yet, so
        // getConfig below always has the defaults to fall back on.
        saveDefaultConfig();

        logManager = new LogManager(this);
        // When the key is missing, 30 days are kept.
        logManager.purgeOldLogs(getConfig().getInt("settings.logging.days-to-keep", 30));
        // The constructor opens the SQLite file named in settings.database.file and creates the
        // tables; if that fails, later writes are skipped rather than thrown.
        databaseManager = new DatabaseManager(this);
        webhookManager = new WebhookManager(this);
        violationManager = new ViolationManager(this);
        violationManager.startDecayTask();
        punishmentManager = new PunishmentManager(this);
        tpsMonitor = new TPSMonitor(this);
        tpsMonitor.start();

        // These four are kept in fields because onDisable stops their tasks and the command
        // reaches them through getters; the other listeners are only registered.
        connectionListener = new ConnectionListener(this);
        entityLimitListener = new EntityLimitListener(this);
        itemListener = new ItemListener(this);
        redstoneListener = new RedstoneListener(this);
        // All nine listeners are registered against this plugin, so Bukkit drops them again when
        // it is disabled.
        for (Listener listener : List.of(new BlockListener(this), new ChatListener(this), new CombatListener(this),
                connectionListener, entityLimitListener, itemListener, new MovementListener(this),
                redstoneListener, new WorldListener(this))) {
            getServer().getPluginManager().registerEvents(listener, this);
        }

        // getCommand returns null when the name is not declared in plugin.yml, so the declaration
        // there must match.
        getCommand("slimevanguard").setExecutor(new SlimeVanguardCommand(this));
        getLogger().info("SlimeVanguard enabled.");
    }

    @Override
    public void onDisable() {
        violationManager.stopDecayTask();
        tpsMonitor.stop();
        itemListener.stopScanTask();
        connectionListener.stopCleanupTask();
        redstoneListener.stopCleanupTask();
        logManager.cleanup();
        // close queues the close behind any pending writes and waits up to five seconds for the
        // write thread to finish.
        databaseManager.close();
        getLogger().info("SlimeVanguard disabled.");
    }

    /**
     * Translates '&' colour codes.
     */
    public String colorize(String text) {
        // For example "&cHi" becomes "§cHi", the form the tests look for in sent messages.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Reads the message at the path and replaces each placeholder with the value after it, for
     * example formatMessage("messages.illegal-item-removed", "{item}", "BEDROCK", "{amount}", "1").
     */
    public String formatMessage(String path, String... replacements) {
        // A missing key falls back to the path itself, so a wrong path shows up in chat as the
        // path text instead of null.
        String message = getConfig().getString(path, path);
        // Replacements are taken in pairs; an odd last argument has no partner and is ignored, as
        // in ("{a}", "1", "{b}"), where only {a} is replaced.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        return colorize(message);
    }

    /**
     * Read on every call, so a reload applies at once; it defaults to true.
     */
    public boolean isGlobalAlertOverride() {
        return getConfig().getBoolean("settings.global-alert-override", true);
    }

    /**
     * Returns the live concurrent set, not a copy; the alerts subcommand adds and removes entries
     * in it directly.
     */
    public Set<UUID> getMutedAdmins() {
        return mutedAdmins;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public WebhookManager getWebhookManager() {
        return webhookManager;
    }

    public ViolationManager getViolationManager() {
        return violationManager;
    }

    public PunishmentManager getPunishmentManager() {
        return punishmentManager;
    }

    public TPSMonitor getTPSMonitor() {
        return tpsMonitor;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public EntityLimitListener getEntityLimitListener() {
        return entityLimitListener;
    }

    public ItemListener getItemListener() {
        return itemListener;
    }
}

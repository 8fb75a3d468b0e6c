// Stand-in for the Paper server, not the real host: three flat worlds, players that join and quit,
// plug-ins loaded by their plugin.yml, 20 ticks a second, and console lines run as commands. Run
// with java -jar in a server folder to load plugins/*.jar; tests drive the same class in-process.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface; this stub is a class with exactly three fixed worlds, and it
 * also joins players and ticks itself.
 */
public class Server {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File folder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = Map.of(
            "world", new World("world", World.Environment.NORMAL),
            "world_nether", new World("world_nether", World.Environment.NETHER),
            "world_the_end", new World("world_the_end", World.Environment.THE_END));
    private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private volatile Thread primaryThread = Thread.currentThread();
    private volatile boolean running = true;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    server.queueCommand(line);
                }
            } catch (IOException e) {
                LOGGER.warning("Console closed: " + e.getMessage());
            }
            server.queueCommand("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.run();
    }

    /** Reads plugin.yml through the loader, makes the main class and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + name), loader);
        LOGGER.info("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    /** Ticks 20 times a second until a "stop" line, then stops. */
    public void run() {
        long nextTick = System.nanoTime();
        while (running) {
            tick();
            nextTick += 50_000_000L;
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
        stop();
    }

    /** One tick on the calling thread, which becomes the primary thread: console lines, tasks, entity ages. */
    public void tick() {
        // In this stub whichever thread ticks becomes the primary thread, so a test ticking from
        // its own thread passes isPrimaryThread; a real server has one fixed main thread.
        primaryThread = Thread.currentThread();
        for (String line = consoleLines.poll(); line != null; line = consoleLines.poll()) {
            if (line.trim().equals("stop")) {
                running = false;
            } else {
                dispatchCommand(console, line);
            }
        }
        scheduler.tick();
        worlds.values().forEach(world -> world.getEntities().forEach(Entity::tick));
    }

    public void queueCommand(String line) {
        consoleLines.add(line);
    }

    /** Runs a command line ("sv tps") for the sender through the plug-in that declares it. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.findCommand(words[0]);
            if (command != null && command.getExecutor() != null) {
                // This stub neither checks the command's permission nor sends its usage message
                // when the executor returns false, as Bukkit's PluginCommand does.
                return command.getExecutor().onCommand(sender, command, words[0],
                        Arrays.copyOfRange(words, 1, words.length));
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
    }

    /** Logs a player in from the address and, unless a handler refused the login, joins them at spawn. */
    public Player join(String name, String address) {
        Player player = new Player(name, new Location(getWorld("world"), 0.5, 64, 0.5));
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        PlayerLoginEvent login = pluginManager.callEvent(new PlayerLoginEvent(player, address, inetAddress));
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            player.kickPlayer(login.getKickMessage());
            return player;
        }
        onlinePlayers.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        if (onlinePlayers.contains(player)) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            onlinePlayers.remove(player);
        }
    }

    /** Disables the plug-ins, newest first, and ends the async pool. Calling it again does nothing. */
    public void stop() {
        running = false;
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.remove(i);
            LOGGER.info("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        scheduler.shutdown();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlinePlayers);
    }

    public Player getPlayer(UUID uuid) {
        return onlinePlayers.stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return onlinePlayers.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    public boolean isOp(UUID uuid) {
        return operators.contains(uuid);
    }

    public void setOp(UUID uuid, boolean op) {
        if (op) {
            operators.add(uuid);
        } else {
            operators.remove(uuid);
        }
    }
}

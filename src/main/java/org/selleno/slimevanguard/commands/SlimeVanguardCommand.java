/*
 * Handles /slimevanguard by checking the admin permission, then switching on the first argument,
 * lower-cased, to one private handler per subcommand. Each handler ends with tell, which returns
 * true, or fail, which returns false, so the value it returns says whether it did its work.
 * onCommand turns that into a log line for successful runs by players only, and always returns
 * true itself, so Bukkit adds no usage text of its own. Handlers reach state only through the
 * plugin's getters: the muted set, the connection and entity listeners, the violation, punishment
 * and TPS managers, and the database.
 */
package org.selleno.slimevanguard.commands;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.PlayerData;
import org.selleno.slimevanguard.data.ViolationType;
import org.selleno.slimevanguard.managers.PunishmentManager;
import org.selleno.slimevanguard.managers.TPSMonitor;
import org.selleno.slimevanguard.managers.ViolationManager;

/**
 * /slimevanguard (alias /sv): the admin command. Each subcommand answers a mistake with one line
 * and does nothing else; what a player runs successfully is recorded with LogManager.logAction.
 */
public class SlimeVanguardCommand implements CommandExecutor {

    /**
     * Sent for no arguments or an unknown subcommand.
     */
    private static final String USAGE = "&c[SlimeVanguard] &fUsage: /sv <alerts|lockdown|purge|tps|info|top|reset"
            + "|warn|kick|tempban|ban|unban|reload>";

    private final SlimeVanguard plugin;

    public SlimeVanguardCommand(SlimeVanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before anything else, so a player without the node gets only this line, even for
        // a valid subcommand.
        if (!sender.hasPermission("slimevanguard.admin")) {
            return fail(sender, "&c[SlimeVanguard] &fYou do not have permission to use this command.");
        }
        if (args.length == 0) {
            return fail(sender, USAGE);
        }

        // Lower-casing lets "SV TPS" and "sv tps" reach the same case; the arguments after it keep
        // their case.
        boolean done = switch (args[0].toLowerCase()) {
            case "alerts" -> alerts(sender);
            case "lockdown" -> lockdown(sender, args);
            case "purge" -> purge(sender, args);
            case "tps" -> tps(sender);
            case "info" -> info(sender, args);
            case "top" -> top(sender, args);
            case "reset" -> reset(sender, args);
            // All three share one handler, which switches on args[0] again to choose the action.
            case "warn", "kick", "ban" -> punish(sender, args);
            case "tempban" -> tempBan(sender, args);
            case "unban" -> unban(sender, args);
            case "reload" -> reload(sender);
            default -> fail(sender, USAGE);
        };

        // Console runs are never logged, and neither are runs whose handler failed; the null check
        // keeps a missing log manager from breaking the command.
        if (done && sender instanceof Player admin && plugin.getLogManager() != null) {
            // label is the name as typed, so "/sv warn Steve stop that now" is logged with "sv",
            // not "slimevanguard".
            plugin.getLogManager().logAction(admin, "/" + label + " " + String.join(" ", args));
        }
        // Returning false would make Bukkit print the usage from plugin.yml, which would break the
        // one-line-per-mistake rule.
        return true;
    }

    // -------------------------------------------------------------------------
    // Subcommands: each returns true when it did its work
    // -------------------------------------------------------------------------

    private boolean alerts(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return fail(sender, "&c[SlimeVanguard] &fOnly players can toggle alerts.");
        }
        // remove returns false when the player was not muted, so the toggle mutes them.
        boolean muted = !plugin.getMutedAdmins().remove(player.getUniqueId());
        // Only re-added when remove found nothing, so calling alerts twice leaves the set as it
        // was.
        if (muted) {
            plugin.getMutedAdmins().add(player.getUniqueId());
        }
        return tell(sender, "&c[SlimeVanguard] &fAlerts are now " + (muted ? "&cmuted" : "&aon") + "&f.");
    }

    private boolean lockdown(CommandSender sender, String[] args) {
        // Anything other than on or off, in any case, is refused before the lockdown state is
        // touched.
        if (args.length < 2 || !(args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
            return fail(sender, "&c[SlimeVanguard] &fUsage: /sv lockdown <on|off>");
        }
        boolean lockdown = args[1].equalsIgnoreCase("on");
        plugin.getConnectionListener().setLockdown(lockdown);
        return tell(sender, "&c[SlimeVanguard] &fLockdown is now " + (lockdown ? "&con" : "&aoff") + "&f.");
    }

    private boolean purge(CommandSender sender, String[] args) {
        int removed;
        // A world name purges the whole world; with no name, a player's current chunk is purged,
        // and the console must name a world.
        if (args.length >= 2) {
            World world = Bukkit.getWorld(args[1]);
            if (world == null) {
                return fail(sender, "&c[SlimeVanguard] &fUnknown world: &e" + args[1]);
            }
            removed = plugin.getEntityLimitListener().purgeWorld(world);
        } else if (sender instanceof Player player) {
            removed = plugin.getEntityLimitListener().purgeChunk(player.getLocation().getChunk());
        } else {
            return fail(sender, "&c[SlimeVanguard] &fUsage: /sv purge <world>");
        }
        return tell(sender, "&c[SlimeVanguard] &fRemoved &e" + removed + " &fentities.");
    }

    private boolean tps(CommandSender sender) {
        TPSMonitor monitor = plugin.getTPSMonitor();
        tell(sender, "&c[SlimeVanguard] &f" + monitor.getFormattedTPS());
        // One decimal place, so a rate of 19.97 shows as 20.0.
        tell(sender, String.format("&7TPS 10s: &f%.1f &7| 60s: &f%.1f", monitor.getTPS10s(), monitor.getTPS60s()));
        tell(sender, "&7Memory: " + monitor.getMemoryUsage());
        return tell(sender, "&7Uptime: " + monitor.getUptimeFormatted());
    }

    private boolean info(CommandSender sender, String[] args) {
        if (args.length < 2) {
            return fail(sender, "&c[SlimeVanguard] &fUsage: /sv info <player>");
        }
        // The lookup covers every loaded PlayerData, so a player who has quit can still be
        // inspected.
        PlayerData data = findPlayerData(args[1]);
        if (data == null) {
            return fail(sender, "&c[SlimeVanguard] &fNo data for player &e" + args[1]);
        }
        tell(sender, "&c[SlimeVanguard] &e" + data.getPlayerName() + " &f- &c" + data.getTotalViolationPoints() + " pts");
        // One line per violation type with its points, then one line per log entry.
        for (Map.Entry<ViolationType, Integer> entry : data.getViolations().entrySet()) {
            tell(sender, "&7" + entry.getKey().getDisplayName() + ": &f" + entry.getValue());
        }
        for (String entry : data.getViolationLog()) {
            tell(sender, "&8" + entry);
        }
        tell(sender, "&7Auto-banned: &f" + (plugin.getViolationManager().isAutoBanned(data.getUuid()) ? "yes" : "no"));
        // getBanInfo is already coloured.
        sender.sendMessage(plugin.getPunishmentManager().getBanInfo(data.getUuid()));
        return true;
    }

    private boolean top(CommandSender sender, String[] args) {
        // Used when no count is given; 0 is accepted and prints only the header.
        int limit = 10;
        if (args.length >= 2) {
            try {
                limit = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                return fail(sender, "&c[SlimeVanguard] &fNot a number: &e" + args[1]);
            }
            // getTopViolators throws for a negative limit.
            if (limit < 0) {
                return fail(sender, "&c[SlimeVanguard] &fNot a number: &e" + args[1]);
            }
        }
        List<PlayerData> top = plugin.getViolationManager().getTopViolators(limit);
        tell(sender, "&c[SlimeVanguard] &fTop violators:");
        // Ranks are shown from 1, while the list index starts at 0.
        for (int i = 0; i < top.size(); i++) {
            tell(sender, "&e" + (i + 1) + ". &f" + top.get(i).getPlayerName() + " &7- &c"
                    + top.get(i).getTotalViolationPoints() + " pts");
        }
        return true;
    }

    private boolean reset(CommandSender sender, String[] args) {
        if (args.length < 2) {
            return fail(sender, "&c[SlimeVanguard] &fUsage: /sv reset <player> [type]");
        }
        PlayerData data = findPlayerData(args[1]);
        if (data == null) {
            return fail(sender, "&c[SlimeVanguard] &fNo data for player &e" + args[1]);
        }
        ViolationManager violationManager = plugin.getViolationManager();
        // With no type given, the violation manager clears everything; with a type, only that
        // entry is reset on the data object, and it is saved directly.
        if (args.length < 3) {
            violationManager.resetPlayer(data.getUuid());
            return tell(sender, "&c[SlimeVanguard] &fReset all violations of &e" + data.getPlayerName());
        }
        // Returns null for an unknown key, so "flying" fails here while "fly" resolves to FLY.
        ViolationType type = ViolationType.fromConfigKey(args[2]);
        if (type == null) {
            return fail(sender, "&c[SlimeVanguard] &fUnknown violation type: &e" + args[2]);
        }
        data.resetViolations(type);
        // The save is queued on the database's write thread, so the row changes after this method
        // returns.
        plugin.getDatabaseManager().savePlayerData(data);
        return tell(sender, "&c[SlimeVanguard] &fReset &c" + type.getDisplayName() + " &fof &e" + data.getPlayerName());
    }

    /**
     * warn, kick and ban: /sv <action> <player> <reason...>
     */
    private boolean punish(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return fail(sender, "&c[SlimeVanguard] &fUsage: /sv " + args[0].toLowerCase() + " <player> <reason>");
        }
        // Only online players can be warned, kicked or banned this way; unban goes by the ban list
        // instead.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            return fail(sender, "&c[SlimeVanguard] &fPlayer not online: &e" + args[1]);
        }
        // Every word after the name makes up the reason, so "sv warn Steve stop that now" gives
        // "stop that now".
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        PunishmentManager punishmentManager = plugin.getPunishmentManager();
        switch (args[0].toLowerCase()) {
            case "warn" -> punishmentManager.warn(target, reason);
            case "kick" -> punishmentManager.kick(target, reason);
            // Only ban reaches this default, because onCommand routes only warn, kick and ban
            // here.
            default -> punishmentManager.permanentBan(target, reason);
        }
        return tell(sender, "&c[SlimeVanguard] &fApplied &e" + args[0].toLowerCase() + " &fto &e" + target.getName());
    }

    private boolean tempBan(CommandSender sender, String[] args) {
        // Needs a name, a number of minutes and at least one reason word.
        if (args.length < 4) {
            return fail(sender, "&c[SlimeVanguard] &fUsage: /sv tempban <player> <minutes> <reason>");
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            return fail(sender, "&c[SlimeVanguard] &fPlayer not online: &e" + args[1]);
        }
        long minutes;
        try {
            minutes = Long.parseLong(args[2]);
        } catch (NumberFormatException e) {
            return fail(sender, "&c[SlimeVanguard] &fNot a number: &e" + args[2]);
        }
        // For "sv tempban Steve 30 x-ray", minutes is 30 and the reason is "x-ray".
        plugin.getPunishmentManager().tempBan(target, String.join(" ", Arrays.copyOfRange(args, 3, args.length)), minutes);
        return tell(sender, "&c[SlimeVanguard] &fTemp-banned &e" + target.getName() + " &ffor &e" + minutes + " &fminutes.");
    }

    private boolean unban(CommandSender sender, String[] args) {
        if (args.length < 2) {
            return fail(sender, "&c[SlimeVanguard] &fUsage: /sv unban <player>");
        }
        // Matches the stored player name case-insensitively, so an offline player can be pardoned;
        // the first match is pardoned and the loop stops.
        for (PunishmentManager.BanEntry entry : plugin.getPunishmentManager().getActiveBans().values()) {
            if (entry.getPlayerName().equalsIgnoreCase(args[1])) {
                plugin.getPunishmentManager().pardon(entry.getUuid());
                return tell(sender, "&c[SlimeVanguard] &fUnbanned &e" + entry.getPlayerName());
            }
        }
        return fail(sender, "&c[SlimeVanguard] &fNo active ban for &e" + args[1]);
    }

    /**
     * Re-reads what onEnable reads from the config. The listeners read theirs on every event.
     */
    private boolean reload(CommandSender sender) {
        plugin.reloadConfig();
        plugin.getLogManager().purgeOldLogs(plugin.getConfig().getInt("settings.logging.days-to-keep", 30));
        // Each task is stopped before it is started again, so it picks up the new settings.
        plugin.getViolationManager().stopDecayTask();
        plugin.getViolationManager().startDecayTask();
        plugin.getTPSMonitor().stop();
        plugin.getTPSMonitor().start();
        plugin.getItemListener().reload();
        return tell(sender, "&c[SlimeVanguard] &fConfiguration reloaded.");
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Looks the name up among every player with data, online or not.
     */
    private PlayerData findPlayerData(String name) {
        // Names are compared case-insensitively and the first match wins; null means that no
        // loaded data carries the name.
        for (PlayerData data : plugin.getViolationManager().getPlayerDataMap().values()) {
            if (data.getPlayerName().equalsIgnoreCase(name)) {
                return data;
            }
        }
        return null;
    }

    /**
     * tell and fail send the same coloured line and differ only in what they return, so handlers
     * can return either one directly.
     */
    private boolean tell(CommandSender sender, String message) {
        sender.sendMessage(plugin.colorize(message));
        return true;
    }

    private boolean fail(CommandSender sender, String message) {
        sender.sendMessage(plugin.colorize(message));
        return false;
    }
}

/*
 * Runs anti-spam checks on chat from non-op players when anti-spam is enabled. onChat calls the
 * cooldown, repeat and advertisement checks in that order, and the first one that cancels the
 * message ends processing. Messages that get through are then lowercased if they have too many
 * capitals and masked by the swear filter. Only a message that reaches the end is written back to
 * the event, added to the three-entry history that the repeat check compares against, and given
 * the timestamp that the cooldown check measures from. Each flagged case adds a SPAM violation,
 * and quitting clears both per-player maps.
 */
package org.selleno.slimevanguard.listeners;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.selleno.slimevanguard.SlimeVanguard;
import org.selleno.slimevanguard.data.ViolationType;

/**
 * Handles chat-related anti-spam checks: cooldown, repeat messages, caps, advertisements,
 * and an optional swear filter.
 */
public class ChatListener implements Listener {

    private final SlimeVanguard plugin;

    /** Last message timestamp per player (epoch ms) */
    private final ConcurrentHashMap<UUID, Long> lastMessageTime = new ConcurrentHashMap<>();

    /** Recent messages per player (most recent last, max 3 entries) */
    private final ConcurrentHashMap<UUID, LinkedList<String>> messageHistory = new ConcurrentHashMap<>();

    /** Pattern for detecting advertisements (URLs, www addresses, IPs) */
    private static final Pattern ADVERTISEMENT_PATTERN = Pattern.compile(
            "(?i)(https?://\\S+|www\\.\\S+|\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d{1,5})?)"
    );

    public ChatListener(SlimeVanguard plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority makes these checks run before other listeners; since ignoreCancelled is not
     * set, the next line skips messages that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        if (event.isCancelled()) return;

        // When disabled, no history or timestamps are recorded either, so enabling the check later
        // starts from empty state.
        if (!plugin.getConfig().getBoolean("settings.anti-spam.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        // Operators are never checked and leave no history or cooldown timestamp.
        if (player.isOp()) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // The three cancelling checks come before the changing ones, so a rejected message causes
        // no caps or swear warning and is never recorded.
        String message = event.getMessage();

        // ---------------------------------------------------------------------------
        // Check 1: Cooldown
        // ---------------------------------------------------------------------------
        if (checkCooldown(event, player, uuid)) return;

        // ---------------------------------------------------------------------------
        // Check 2: Repeat messages
        // ---------------------------------------------------------------------------
        if (checkRepeat(event, player, uuid, message)) return;

        // ---------------------------------------------------------------------------
        // Check 3: Advertisement
        // ---------------------------------------------------------------------------
        if (checkAdvertisement(event, player, message)) return;

        // ---------------------------------------------------------------------------
        // Check 4: Caps
        // ---------------------------------------------------------------------------
        message = checkCaps(event, player, message);

        // ---------------------------------------------------------------------------
        // Check 5: Swear filter (optional)
        // ---------------------------------------------------------------------------
        message = checkSwearFilter(event, player, message);

        // Set the (potentially modified) message
        event.setMessage(message);

        // Record message in history
        recordMessage(uuid, message);

        // Update last message timestamp
        lastMessageTime.put(uuid, System.currentTimeMillis());
    }

    // -------------------------------------------------------------------------
    // Individual check methods
    // -------------------------------------------------------------------------

    /**
     * Checks if the player is sending messages too quickly.
     * @return true if the event was cancelled
     */
    private boolean checkCooldown(AsyncPlayerChatEvent event, Player player, UUID uuid) {
        // Default cooldown is 1500 ms between accepted messages.
        long cooldownMs = plugin.getConfig().getLong("settings.anti-spam.cooldown-ms", 1500L);

        Long lastTime = lastMessageTime.get(uuid);
        if (lastTime != null) {
            // Only accepted messages update the timestamp, so rejected attempts do not extend the
            // wait: a message at t=0 is accepted, one at t=1000 is rejected with 500 ms remaining,
            // and one at t=1500 passes because 1500 is not less than 1500.
            long elapsed = System.currentTimeMillis() - lastTime;
            if (elapsed < cooldownMs) {
                long remaining = cooldownMs - elapsed;
                String messageTemplate = plugin.getConfig().getString("messages.spam-cooldown",
                        "&c[SlimeVanguard] &ePlease wait {remaining}ms before sending another message.");
                String formatted = ChatColor.translateAlternateColorCodes('&',
                        messageTemplate.replace("{remaining}", String.valueOf(remaining)));
                player.sendMessage(formatted);
                event.setCancelled(true);
                // Each rejected attempt adds its own SPAM violation.
                addViolation(player, "Cooldown violation: " + remaining + "ms remaining");
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the player is sending the same message repeatedly.
     * @return true if the event was cancelled
     */
    private boolean checkRepeat(AsyncPlayerChatEvent event, Player player, UUID uuid, String message) {
        // The repeat check is on unless the config turns it off.
        if (!plugin.getConfig().getBoolean("settings.anti-spam.block-repeat-messages", true)) {
            return false;
        }

        LinkedList<String> history = messageHistory.get(uuid);
        // Three accepted messages must be in the history, so the fourth identical message in a row
        // is the first one blocked; because blocked messages are not recorded, later copies stay
        // blocked until a different message gets through.
        if (history != null && history.size() >= 3) {
            boolean allSame = true;
            // Read under the list's lock, which recordMessage holds while it changes the list.
            synchronized (history) {
                for (String prev : history) {
                    // The comparison ignores case, so a message that the caps check lowercased
                    // still matches its original.
                    if (!prev.equalsIgnoreCase(message)) {
                        allSame = false;
                        break;
                    }
                }
            }
            if (allSame) {
                String messageTemplate = plugin.getConfig().getString("messages.spam-repeat",
                        "&c[SlimeVanguard] &ePlease don't repeat the same message.");
                String formatted = ChatColor.translateAlternateColorCodes('&', messageTemplate);
                player.sendMessage(formatted);
                event.setCancelled(true);
                addViolation(player, "Repeat message: " + message);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the message uses excessive capital letters.
     * @return the original or lowercased message
     */
    private String checkCaps(AsyncPlayerChatEvent event, Player player, String message) {
        // Defaults: messages shorter than 5 characters are skipped, and more than 70 percent
        // capitals triggers the check.
        int minLength = plugin.getConfig().getInt("settings.anti-spam.min-message-length-for-caps", 5);
        int maxCapsPercent = plugin.getConfig().getInt("settings.anti-spam.max-caps-percent", 70);

        // The length check counts every character, including spaces and digits.
        if (message.length() < minLength) {
            return message;
        }

        int totalLetters = 0;
        int upperLetters = 0;
        // Only letters count towards the ratio, so digits and punctuation neither raise nor lower
        // it.
        for (char c : message.toCharArray()) {
            if (Character.isLetter(c)) {
                totalLetters++;
                if (Character.isUpperCase(c)) {
                    upperLetters++;
                }
            }
        }

        // A message with no letters, such as "12345!", is left alone, which also avoids dividing
        // by zero.
        if (totalLetters == 0) {
            return message;
        }

        // For example, "HELLO WORLd" has 10 letters with 9 upper case, giving 90 percent; that is
        // above 70, so it is lowercased, while "HELLO world" at 50 percent passes.
        double capsPercent = (double) upperLetters / totalLetters * 100.0;
        // The message is not cancelled; the player is warned, a violation is added and the
        // lowercased text is sent instead.
        if (capsPercent > maxCapsPercent) {
            String messageTemplate = plugin.getConfig().getString("messages.spam-caps-warning",
                    "&c[SlimeVanguard] &ePlease don't use excessive capital letters.");
            String formatted = ChatColor.translateAlternateColorCodes('&', messageTemplate);
            player.sendMessage(formatted);
            addViolation(player, "Excessive caps: " + String.format("%.1f", capsPercent) + "%");
            // Convert to lowercase
            return message.toLowerCase();
        }
        return message;
    }

    /**
     * Checks if the message contains advertisements (URLs, www addresses, IPs).
     * @return true if the event was cancelled
     */
    private boolean checkAdvertisement(AsyncPlayerChatEvent event, Player player, String message) {
        if (!plugin.getConfig().getBoolean("settings.anti-spam.block-advertisements", true)) {
            return false;
        }

        if (ADVERTISEMENT_PATTERN.matcher(message).find()) {
            String messageTemplate = plugin.getConfig().getString("messages.spam-advertisement",
                    "&c[SlimeVanguard] &eAdvertising is not allowed on this server.");
            String formatted = ChatColor.translateAlternateColorCodes('&', messageTemplate);
            player.sendMessage(formatted);
            event.setCancelled(true);
            // The full message text is stored in the violation details.
            addViolation(player, "Advertisement: " + message);
            return true;
        }
        return false;
    }

    /**
     * Filters out swear words if the swear filter is enabled.
     * @return the filtered message
     */
    private String checkSwearFilter(AsyncPlayerChatEvent event, Player player, String message) {
        // The swear filter is off unless the config turns it on.
        if (!plugin.getConfig().getBoolean("settings.anti-spam.swear-filter.enabled", false)) {
            return message;
        }

        List<String> swearWords = plugin.getConfig().getStringList("settings.anti-spam.swear-filter.words");
        if (swearWords.isEmpty()) {
            return message;
        }

        boolean found = false;
        String filtered = message;
        for (String swear : swearWords) {
            // Null and empty entries are skipped; an empty pattern would match everywhere.
            if (swear == null || swear.isEmpty()) continue;
            // Pattern.quote makes each word a literal, case-insensitive match, and with no word
            // boundaries it also matches inside longer words.
            Pattern swearPattern = Pattern.compile("(?i)" + Pattern.quote(swear));
            if (swearPattern.matcher(filtered).find()) {
                found = true;
                // Each match is replaced with as many asterisks as the listed word has characters;
                // later words are searched in the already masked text.
                String replacement = "*".repeat(swear.length());
                filtered = swearPattern.matcher(filtered).replaceAll(replacement);
            }
        }

        // One warning and one violation are issued per message, however many words matched.
        if (found) {
            String messageTemplate = plugin.getConfig().getString("messages.spam-swear-warning",
                    "&c[SlimeVanguard] &ePlease watch your language.");
            String formatted = ChatColor.translateAlternateColorCodes('&', messageTemplate);
            player.sendMessage(formatted);
            addViolation(player, "Swear word detected in message");
        }

        return filtered;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Records a message in the message history (keeps last 3).
     */
    private void recordMessage(UUID uuid, String message) {
        // The chat event can run off the main thread, so the list is changed only while holding
        // its own lock, which checkRepeat also takes when it reads the list.
        LinkedList<String> history = messageHistory.computeIfAbsent(uuid, k -> new LinkedList<>());
        synchronized (history) {
            history.addLast(message);
            // Trimming from the front keeps only the three newest accepted messages, stored after
            // any lowercasing or masking.
            while (history.size() > 3) {
                history.removeFirst();
            }
        }
    }

    /**
     * Helper to add a spam violation.
     */
    private void addViolation(Player player, String details) {
        // Every chat violation is recorded as SPAM; without a violation manager the warnings and
        // cancellations still apply.
        if (plugin.getViolationManager() != null) {
            plugin.getViolationManager().addViolation(player, ViolationType.SPAM, details);
        }
    }

    /**
     * Cleans up per-player data on disconnect.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing both entries means a returning player has no cooldown and an empty repeat
        // history.
        UUID uuid = event.getPlayer().getUniqueId();
        lastMessageTime.remove(uuid);
        messageHistory.remove(uuid);
    }
}

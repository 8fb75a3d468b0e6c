package org.selleno.slimevanguard.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores all per-player anti-cheat data.
 *
 * Thread safety note: violations map uses ConcurrentHashMap; all mutation
 * methods operate on it directly so a single synchronized block is not required
 * for read/write of individual keys.
 */
public class PlayerData {

    /** Maximum number of violation log entries kept per player */
    private static final int MAX_LOG_ENTRIES = 100;

    /** Date format used for log entries */
    private static final SimpleDateFormat LOG_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final UUID uuid;
    private String playerName;

    /** Map of ViolationType -> accumulated points */
    private final ConcurrentHashMap<ViolationType, Integer> violations;

    /** Timestamp (epoch ms) of first join */
    private long firstJoinTimestamp;

    /** Timestamp (epoch ms) of last seen event */
    private long lastSeenTimestamp;

    /** Total number of violation events across all types */
    private int totalViolations;

    /** Whether this player is banned */
    private boolean banned;

    /** Reason for ban, if banned */
    private String banReason;

    /** Unix timestamp (millis) when banned, 0 if not banned */
    private long banTimestamp;

    /** Unix timestamp (millis) when ban expires, 0 = permanent (or not banned) */
    private long banExpiryTimestamp;

    /** Violation log entries */
    private final List<String> violationLog;

    /**
     * Both timestamps start at construction time, and the ban fields start in the not-banned state
     * with 0 timestamps.
     */
    public PlayerData(UUID uuid, String playerName) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.violations = new ConcurrentHashMap<>();
        this.firstJoinTimestamp = System.currentTimeMillis();
        this.lastSeenTimestamp = System.currentTimeMillis();
        this.totalViolations = 0;
        this.banned = false;
        this.banReason = "";
        this.banTimestamp = 0L;
        this.banExpiryTimestamp = 0L;
        this.violationLog = Collections.synchronizedList(new ArrayList<>());
    }

    // -------------------------------------------------------------------------
    // Violation management
    // -------------------------------------------------------------------------

    /**
     * Adds violation points for a given violation type.
     * Thread-safe: ConcurrentHashMap.merge is atomic, and the method is synchronized so no
     * increment of the event count is lost.
     *
     * @param type   The type of violation
     * @param points Points to add
     */
    public synchronized void addViolation(ViolationType type, int points) {
        // merge stores points for a new type and atomically adds to the existing sum otherwise.
        // totalViolations counts calls, not points: addViolation(FLY, 5) twice leaves FLY at 10
        // and totalViolations at 2.
        violations.merge(type, points, Integer::sum);
        totalViolations++;
    }

    /**
     * Returns the accumulated violation points for a specific type.
     *
     * @param type The violation type to query
     * @return Points accumulated (0 if never violated)
     */
    public int getViolationPoints(ViolationType type) {
        return violations.getOrDefault(type, 0);
    }

    /**
     * Returns the total sum of all violation points across all types.
     */
    public int getTotalViolationPoints() {
        // Sums the current per-type points, so the result drops after a per-type reset, unlike
        // totalViolations. Example: FLY 10 + SPEED 4 gives 14. An empty map gives 0.
        int total = 0;
        for (int points : violations.values()) {
            total += points;
        }
        return total;
    }

    /**
     * Resets all violations for this player.
     */
    public synchronized void resetViolations() {
        // Clears both the per-type points and the event count. The per-type overload only removes
        // points.
        violations.clear();
        totalViolations = 0;
    }

    /**
     * Resets violations for a specific type.
     * The total violation count is left unchanged.
     *
     * @param type The type to reset
     */
    public void resetViolations(ViolationType type) {
        violations.remove(type);
    }

    /**
     * Appends an entry to the violation log.
     * Automatically prepends a timestamp.
     *
     * @param entry The log message to record
     */
    public void addLogEntry(String entry) {
        String timestamp;
        // SimpleDateFormat keeps mutable state between format calls, so this shared static
        // instance is only used while holding its lock.
        synchronized (LOG_DATE_FORMAT) {
            timestamp = LOG_DATE_FORMAT.format(new Date());
        }
        String timestampedEntry = "[" + timestamp + "] " + entry;
        // A synchronizedList locks on itself, so holding this lock keeps the size check, eviction
        // and add together. Two callers therefore cannot both see 99 entries and grow the log past
        // the cap.
        synchronized (violationLog) {
            // The oldest entry sits at index 0. With 100 entries stored, each new entry evicts the
            // oldest, so at most MAX_LOG_ENTRIES remain.
            if (violationLog.size() >= MAX_LOG_ENTRIES) {
                violationLog.remove(0);
            }
            violationLog.add(timestampedEntry);
        }
    }

    /**
     * Returns an unmodifiable view of the violation log.
     */
    public List<String> getViolationLog() {
        // The copy is taken under the list's lock. The caller gets a snapshot that later log
        // writes do not change and that needs no locking to iterate.
        synchronized (violationLog) {
            return Collections.unmodifiableList(new ArrayList<>(violationLog));
        }
    }

    // -------------------------------------------------------------------------
    // Getters & setters
    // -------------------------------------------------------------------------

    public UUID getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public Map<ViolationType, Integer> getViolations() {
        // This is a read-only view of the live map, not a copy, so later additions show through
        // it.
        return Collections.unmodifiableMap(violations);
    }

    /**
     * Writes through this map skip addViolation, so totalViolations is not updated by them.
     */
    public ConcurrentHashMap<ViolationType, Integer> getViolationsMutable() {
        return violations;
    }

    public long getFirstJoinTimestamp() {
        return firstJoinTimestamp;
    }

    public void setFirstJoinTimestamp(long firstJoinTimestamp) {
        this.firstJoinTimestamp = firstJoinTimestamp;
    }

    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    public void setLastSeenTimestamp(long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public int getTotalViolations() {
        return totalViolations;
    }

    public void setTotalViolations(int totalViolations) {
        this.totalViolations = totalViolations;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public String getBanReason() {
        return banReason;
    }

    public void setBanReason(String banReason) {
        this.banReason = banReason;
    }

    public long getBanTimestamp() {
        return banTimestamp;
    }

    public void setBanTimestamp(long banTimestamp) {
        this.banTimestamp = banTimestamp;
    }

    public long getBanExpiryTimestamp() {
        return banExpiryTimestamp;
    }

    public void setBanExpiryTimestamp(long banExpiryTimestamp) {
        this.banExpiryTimestamp = banExpiryTimestamp;
    }
}

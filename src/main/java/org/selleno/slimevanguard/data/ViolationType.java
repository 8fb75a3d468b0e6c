package org.selleno.slimevanguard.data;

/**
 * Enum representing every type of violation tracked by SlimeVanguard.
 * Each type has a display name (shown in commands / alerts), a
 * config key and the default points added per violation.
 */
public enum ViolationType {

    // --- General ---
    PACKET_FLOOD       ("Packet Flood",       "packet-flood",         10),
    SPAM               ("Spam",               "spam",                  5),

    // --- Movement ---
    FLY                ("Fly",                "fly",                   15),
    SPEED              ("Speed",              "speed",                 12),

    // --- Combat ---
    REACH              ("Reach",              "reach",                 10),
    KILLAURA           ("KillAura",           "killaura",              20),

    // --- Blocks ---
    NUKER              ("Nuker",              "nuker",                 25),
    FAST_BREAK         ("Fast Break",         "fast-break",            10),
    ILLEGAL_ITEM       ("Illegal Item",       "illegal-item",          15),
    ILLEGAL_PLACEMENT  ("Illegal Placement",  "illegal-placement",     10),

    // --- World Abuse ---
    PORTAL_ABUSE       ("Portal Abuse",       "portal-abuse",          8),
    BED_BOMB           ("Bed Bomb",           "bed-bomb",              10),
    PEARL_SPAM         ("Pearl Spam",         "pearl-spam",            8),
    NETHER_ROOF        ("Nether Roof",        "nether-roof",           5),
    BOT_ATTACK         ("Bot Attack",         "bot-attack",            30),

    // --- Exploits ---
    NBT_EXPLOIT        ("NBT Exploit",        "nbt-exploit",           20),
    REDSTONE_ABUSE     ("Redstone Abuse",     "redstone-abuse",        10);

    // -------------------------------------------------------------------------

    private final String displayName;
    /**
     * Keys must stay unique and lowercase. fromConfigKey lowercases only its input and returns the
     * first exact match.
     */
    private final String configKey;
    private final int defaultPoints;

    ViolationType(String displayName, String configKey, int defaultPoints) {
        this.displayName = displayName;
        this.configKey = configKey;
        this.defaultPoints = defaultPoints;
    }

    /** Human-readable name shown in alerts and command output */
    public String getDisplayName() {
        return displayName;
    }

    /** Key used in the configuration for this violation type */
    public String getConfigKey() {
        return configKey;
    }

    /** Default points added per violation of this type */
    public int getDefaultPoints() {
        return defaultPoints;
    }

    /**
     * Looks up a {@link ViolationType} by its config key.
     * Matching is case-insensitive and trimmed.
     *
     * @param key The config key to look up
     * @return matching ViolationType, or null if not found
     */
    public static ViolationType fromConfigKey(String key) {
        if (key == null) return null;
        // " Fast-Break " matches FAST_BREAK, but "fast_break" does not, because the hyphens in the
        // stored keys must match exactly.
        String normalizedKey = key.toLowerCase().trim();
        // values() returns a new array on each call. The scan is linear over the constants.
        for (ViolationType type : values()) {
            if (type.configKey.equals(normalizedKey)) {
                return type;
            }
        }
        // Both a null key and an unknown key end here, so callers must handle null.
        return null;
    }
}

package im.zego.zse.enums;

/**
 * Codes 0 to 5 cross the API boundary through value() and must stay stable. A new constant needs
 * its own check in getZSEErrorCode too.
 */
public enum ZSEANSMode {

    /**
     * ZSE ANS Mode, aggressive.
     */
    AGGRESSIVE(0),
    /**
     * ZSE ANS Mode, medium.
     */
    MEDIUM(1),
    /**
     * ZSE ANS Mode, soft.
     */
    SOFT(2),
    /**
     * ZSE ANS Mode, ai.
     */
    AI(3),
    /**
     * ZSE ANS Mode, balanced ai.
     */
    BALANCED_AI(4),
    /**
     * ZSE ANS Mode, low latency ai.
     */
    LOW_LATENCY_AI(5);

    private int value;

    private ZSEANSMode(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * Gets the enumeration ZSEANSMode
     *
     * @param value
     * The enumeration value corresponding to the data
     *
     */
    public static ZSEANSMode getZSEErrorCode(int value) {
        // Maps an int to its mode by checking each one in turn. Anything outside 0 to 5 returns
        // null rather than throwing.
        try {
            if (ZSEANSMode.AGGRESSIVE.value() == value) {
                return ZSEANSMode.AGGRESSIVE;
            }

            if (ZSEANSMode.MEDIUM.value() == value) {
                return ZSEANSMode.MEDIUM;
            }

            if (ZSEANSMode.SOFT.value() == value) {
                return ZSEANSMode.SOFT;
            }

            if (ZSEANSMode.AI.value() == value) {
                return ZSEANSMode.AI;
            }

            if (ZSEANSMode.BALANCED_AI.value() == value) {
                return ZSEANSMode.BALANCED_AI;
            }

            if (ZSEANSMode.LOW_LATENCY_AI.value() == value) {
                return ZSEANSMode.LOW_LATENCY_AI;
            }
        } catch (Exception e) {
            throw new RuntimeException("The enumeration cannot be found");
        }
        return null;

    }
}

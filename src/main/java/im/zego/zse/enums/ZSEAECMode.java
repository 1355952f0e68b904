package im.zego.zse.enums;

/**
 * The integer codes 0 to 4 cross the API boundary through value(). getZSEErrorCode matches on
 * them, so they must stay stable.
 */
public enum ZSEAECMode {

    /**
     * ZSE AEC Mode, aggressive.
     */
    AGGRESSIVE(0),
    /**
     * ZSE AEC Mode, medium.
     */
    MEDIUM(1),
    /**
     * ZSE AEC Mode, soft.
     */
    SOFT(2),
    /**
     * ZSE AEC Mode, ai.
     */
    AI(3),
    /**
     * ZSE AEC Mode, ai aggressive.
     */
    AI_AGGRESSIVE(4);

    private int value;

    private ZSEAECMode(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * Get enumeration ZSEAECMode.
     * 
     * @param value
     * value Enumeration corresponding to the data
     * 
     */
    public static ZSEAECMode getZSEErrorCode(int value) {
        // Maps an int to the constant with that value. Anything outside 0 to 4 returns null rather
        // than throwing.
        try {
            if (ZSEAECMode.AGGRESSIVE.value() == value) {
                return ZSEAECMode.AGGRESSIVE;
            }

            if (ZSEAECMode.MEDIUM.value() == value) {
                return ZSEAECMode.MEDIUM;
            }

            if (ZSEAECMode.SOFT.value() == value) {
                return ZSEAECMode.SOFT;
            }

            if (ZSEAECMode.AI.value() == value) {
                return ZSEAECMode.AI;
            }

            if (ZSEAECMode.AI_AGGRESSIVE.value() == value) {
                return ZSEAECMode.AI_AGGRESSIVE;
            }
        } catch (Exception e) {
            throw new RuntimeException("The enumeration cannot be found");
        }
        return null;

    }
}

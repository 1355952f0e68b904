package im.zego.zse.enums;

/**
 * Only two codes exist, 0 and 1. value() and getZSEErrorCode must agree on them.
 */
public enum ZSEAGCMode {

    /**
     * ZSE AGC Mode,general.
     */
    GENERAL(0),
    /**
     * ZSE AGC Mode,aggressive.
     */
    AGGRESSIVE(1);

    private int value;

    private ZSEAGCMode(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * Get enumeration ZSEAGCMode
     *
     * @param value
     * The enumeration corresponding to the data
     *
     */
    public static ZSEAGCMode getZSEErrorCode(int value) {
        // Any value other than 0 or 1 returns null, not an exception.
        try {
            if (ZSEAGCMode.GENERAL.value() == value) {
                return ZSEAGCMode.GENERAL;
            }

            if (ZSEAGCMode.AGGRESSIVE.value() == value) {
                return ZSEAGCMode.AGGRESSIVE;
            }
        } catch (Exception e) {
            throw new RuntimeException("The enumeration cannot be found");
        }

        return null;
    }
}

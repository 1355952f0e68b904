/*
 * Two audio route choices, each with an int code, plus a lookup from the code back to its
 * constant.
 */
package im.zego.zse.enums;

/**
 * Declare the audio routing
 */
public enum ZSEAudioRouteType {

    /**
     * Audio routing to speaker
     */
    SPEAKER(0),
    /**
     * Audio routing to headphone
     */
    HEADPHONE(1);

    private int value;

    private ZSEAudioRouteType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * Compares the value against both codes; any other value, such as 2, returns null rather than
     * throwing.
     */
    public static ZSEAudioRouteType getZSEErrorCode(int value) {
        try {
            if (ZSEAudioRouteType.SPEAKER.value() == value) {
                return ZSEAudioRouteType.SPEAKER;
            }

            if (ZSEAudioRouteType.HEADPHONE.value() == value) {
                return ZSEAudioRouteType.HEADPHONE;
            }
        } catch (Exception e) {
            throw new RuntimeException("The enumeration cannot be found");
        }
        return null;

    }
}

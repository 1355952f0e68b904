package im.zego.zse.enums;

/**
 * ZSE
 *
 * @note ZSE error codes
 */
public enum ZSEErrorCode {

    /**
     * successful
     */
    SUCCESS(0),
    /**
     * failed
     */
    FAILED(1),
    /**
     * Invalid parameters
     */
    PARAM_INVALID(2),
    /**
     * The resources for the instance have not been initialized.
     */
    NO_INIT(3),
    /**
     * The input license format is invalid.
     */
    LICENSE_FORMAT_INVALID(4),
    /**
     * The input license has expired.
     */
    LICENSE_EXPIRED(5),
    /**
     * The version of ZSE specified by the license is invalid.
     */
    LICENSE_VERSION_INVALID(6),
    /**
     * The platform specified by the license is invalid.
     */
    LICENSE_PLATFORM_INVALID(7),
    /**
     * bundleId specified by the license is invalid.
     */
    LICENSE_BUNDLE_ID_INVALID(8),
    /**
     * errors occurred during the audio frame processing.
     */
    PROCESS_AUDIO_FRAME_ERROR(9),
    /**
     * licence feature limited.
     */
    LICENSE_FEATURE_INVALID(10),
    /**
     * LOGGER internal error.
     */
    LOGGER_INTERNAL_ERROR(21),
    /**
     * Current version does not support the called method.
     */
    NOT_SUPPORT_ERROR(22);

    /**
     * The codes are not contiguous. 0 to 10 come first, then the next code is 21, so nothing in 11
     * to 20 maps to a constant.
     */
    private int value;

    private ZSEErrorCode(int value) {
        this.value = value;
    }

    /**
     * Get the error code value
     */
    public int value() {
        return this.value;
    }

    /**
     * Get enumeration ZSEErrorCode
     *
     * @param value
     * The enumeration corresponding to the data
     *
     */
    public static ZSEErrorCode getZSEErrorCode(int value) {
        // Each constant is checked in turn. An unassigned value such as 15, or a negative one,
        // returns null rather than throwing, so callers must handle null. A new code needs its own
        // check here too, or it maps to null.
        try {
            if (ZSEErrorCode.SUCCESS.value() == value) {
                return ZSEErrorCode.SUCCESS;
            }

            if (ZSEErrorCode.FAILED.value() == value) {
                return ZSEErrorCode.FAILED;
            }

            if (ZSEErrorCode.PARAM_INVALID.value() == value) {
                return ZSEErrorCode.PARAM_INVALID;
            }

            if (ZSEErrorCode.NO_INIT.value() == value) {
                return ZSEErrorCode.NO_INIT;
            }

            if (ZSEErrorCode.LICENSE_FORMAT_INVALID.value() == value) {
                return ZSEErrorCode.LICENSE_FORMAT_INVALID;
            }

            if (ZSEErrorCode.LICENSE_EXPIRED.value() == value) {
                return ZSEErrorCode.LICENSE_EXPIRED;
            }

            if (ZSEErrorCode.LICENSE_VERSION_INVALID.value() == value) {
                return ZSEErrorCode.LICENSE_VERSION_INVALID;
            }

            if (ZSEErrorCode.LICENSE_PLATFORM_INVALID.value() == value) {
                return ZSEErrorCode.LICENSE_PLATFORM_INVALID;
            }

            if (ZSEErrorCode.LICENSE_BUNDLE_ID_INVALID.value() == value) {
                return ZSEErrorCode.LICENSE_BUNDLE_ID_INVALID;
            }

            if (ZSEErrorCode.PROCESS_AUDIO_FRAME_ERROR.value() == value) {
                return ZSEErrorCode.PROCESS_AUDIO_FRAME_ERROR;
            }

            if (ZSEErrorCode.LICENSE_FEATURE_INVALID.value() == value) {
                return ZSEErrorCode.LICENSE_FEATURE_INVALID;
            }

            if (ZSEErrorCode.LOGGER_INTERNAL_ERROR.value() == value) {
                return ZSEErrorCode.LOGGER_INTERNAL_ERROR;
            }

            if (ZSEErrorCode.NOT_SUPPORT_ERROR.value() == value) {
                return ZSEErrorCode.NOT_SUPPORT_ERROR;
            }
        } catch (Exception e) {
            throw new RuntimeException("The enumeration cannot be found");
        }
        return null;
    }
}

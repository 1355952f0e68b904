package com.jalbetec.video.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * Common part of the MediaCodec encoders: choosing a hardware encoder and its input color format.
 */
public class MediaCodecBaseEncoder {
    /** Number of faces in the last frame, as the video scheduler reports it. */
    protected int faceNum = 0;

    /** Input color formats the encoders can feed, in order of preference. */
    protected int[] supportedColorList = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
    };

    /** The chosen encoder, null when none fits. */
    protected EncoderProperties encoderProperties;

    public static class EncoderProperties {
        public final String codecName;
        public final int colorFormat;

        public EncoderProperties(String codecName, int colorFormat) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
        }
    }

    /**
     * The first hardware encoder of mime that takes one of colorList (earliest in the list wins).
     */
    protected static EncoderProperties findHwEncoder(String mime, int[] colorList) {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder() || !info.isHardwareAccelerated()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mime)) {
                        continue;
                    }
                    int[] formats = info.getCapabilitiesForType(type).colorFormats;
                    for (int wanted : colorList) {
                        for (int format : formats) {
                            if (format == wanted) {
                                return new EncoderProperties(info.getName(), format);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // no usable codec list: no hardware encoder
        }
        return null;
    }

    /**
     * True when the chosen encoder takes the flexible YUV format, whose chroma layout is only known
     * from its first input image.
     */
    protected boolean isSrcFlexYUV() {
        return encoderProperties != null
                && encoderProperties.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    }

    public static boolean isH264HwYuvSupported() {
        return findHwEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new MediaCodecBaseEncoder().supportedColorList) != null;
    }
}

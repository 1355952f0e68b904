// Stand-in for Flutter's StandardMethodCodec.
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    /**
     * Flutter's method codec has a public constructor taking a message codec, but this stub allows
     * only INSTANCE.
     */
    private StandardMethodCodec() {}
}

// Stand-in for Flutter's StandardMessageCodec.
package io.flutter.plugin.common;

/**
 * Unlike Flutter's codec, this stub neither encodes nor decodes anything.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}

// Stand-in for Flutter's MethodCodec: a marker, since messages pass in-process undecoded.
package io.flutter.plugin.common;

public interface MethodCodec {}

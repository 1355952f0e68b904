// Stand-in for Flutter's MessageCodec: a marker, since messages pass in-process undecoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}

package com.lanvatec.milelin.ichat

/**
 * The renderer the Flutter engine is started with; its lowercase name is what policies and
 * telemetry carry ("skia", "impeller").
 */
enum class FlutterRenderer { SKIA, IMPELLER }

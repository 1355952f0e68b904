/*
 * The three outcomes of resolveRenderer; FLUTTER_DEFAULT is returned when no Skia rule applies.
 */
package com.lanvatec.milelin.ichat

enum class AndroidRendererSelection {
    FLUTTER_DEFAULT,
    SKIA,
    IMPELLER
}

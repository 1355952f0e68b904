/*
 * Carries a width and a height together as one value, with data-class equality and copy.
 */
package com.lanvatec.milelin.ichat.push

data class NativePushImageBounds(val width: Int, val height: Int)

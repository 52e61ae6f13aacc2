package com.evmevio.models

/**
 * Equality and hashCode use only i, not selected or size.
 */
data class DrawErase(
        val i:Int) {
    var selected = false
    var size = 0f
}

package com.evmevio.models

/**
 * Equality and hashCode use only id, not selected or size.
 */
data class DrawErase(
        val id:Int) {
    var selected = false
    var size = 0f
}

package com.evmevio.models

/**
 * Equality and hashCode use only i, not selected, value or pick.
 */
data class ColorItem(
        val i:Int) {

    var selected = false
    var value = 0
    var pick = false

}

package com.evmevio.models

/**
 * Equality and hashCode use only id, not selected, value or pick.
 */
data class ColorItem(
        val id:Int) {

    var selected = false
    var value = 0
    var pick = false

}

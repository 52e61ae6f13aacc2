package com.evmevio.models

/**
 * Equality and hashCode use only id, so selected is ignored.
 */
data class Font(val id:Int) {

    var selected = false

}

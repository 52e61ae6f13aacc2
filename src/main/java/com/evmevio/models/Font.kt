package com.evmevio.models

/**
 * Equality and hashCode use only i, so selected is ignored.
 */
data class Font(val i:Int) {

    var selected = false

}

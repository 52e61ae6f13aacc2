/*
 * Holds a sticker frame entry; equality and hashCode use only id.
 */
package com.evmevio.models

data class StickerFrame (
        var id:Int){

    var icon:Int? = null

    var rawId:Int? = null

    var selected = false
}

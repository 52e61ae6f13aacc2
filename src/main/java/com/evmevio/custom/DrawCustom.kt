/*
 * Holds one recorded touch step: its phase tag, position, the paint in use and whether it was
 * erasing.
 */
package com.evmevio.custom

import android.graphics.Paint

class DrawCustom {
    var tag = 0
    var x = 0f
    var y = 0f
    val paint: Paint
    val eraser: Boolean

    constructor(tag: Int, x: Float, y: Float, paint: Paint, eraser: Boolean) {
        this.tag = tag
        this.x = x
        this.y = y
        this.paint = paint
        this.eraser = eraser
    }
}

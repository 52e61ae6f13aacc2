package com.evmevio.custom.sticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * The frame line around a sticker. changeColor switches between the normal colour and the one
 * shown while the sticker is in erase mode.
 */
class BorderView(context: Context) : View(context) {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // 2 dp wide, e.g. 6 px at density 3.
        strokeWidth = 2 * context.resources.displayMetrics.density
    }
    private var mEraseColor = false

    fun changeColor() {
        mEraseColor = !mEraseColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mPaint.color = if (mEraseColor) ERASE_COLOR else BORDER_COLOR
        // Inset by half the stroke so the whole line lies inside the view.
        val half = mPaint.strokeWidth / 2
        canvas.drawRect(half, half, width - half, height - half, mPaint)
    }

    companion object {
        private const val BORDER_COLOR = Color.WHITE
        private const val ERASE_COLOR = Color.RED
    }
}

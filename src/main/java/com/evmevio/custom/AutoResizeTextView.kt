package com.evmevio.custom

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue

import me.grantland.widget.AutofitTextView

/**
 * A TextView that shrinks its text to fit its box. AutofitTextView fits the text to the width;
 * the size set through setTextSize is the largest it may take, held down to what one line of the
 * box's height can show.
 */
open class AutoResizeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AutofitTextView(context, attrs) {

    // The size asked for through setTextSize (or the layout), in pixels.
    private var mWantedSize = textSize

    init {
        // Text is shrunk as far as it takes to fit, rather than stopping at AutofitTextView's 8 sp.
        setMinTextSize(TypedValue.COMPLEX_UNIT_PX, 1f)
    }

    override fun setTextSize(size: Float) {
        super.setTextSize(size)
        mWantedSize = textSize
        fitHeight()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitHeight()
    }

    private fun fitHeight() {
        var maxSize = mWantedSize
        val boxHeight = height - paddingTop - paddingBottom
        // The line height grows in step with the text size, so this is the size whose line just
        // fills the box. Before layout the height is 0 and the wanted size is kept.
        if (boxHeight > 0 && paint.fontSpacing > 0) {
            maxSize = minOf(maxSize, boxHeight * textSize / paint.fontSpacing)
        }
        setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize)
    }
}

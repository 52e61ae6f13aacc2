/*
 * Converts dp values to pixels using the display's physical horizontal dpi.
 */
package com.evmevio.helpers

import android.content.Context
import android.util.DisplayMetrics

import kotlin.math.roundToInt

class PixelUtil {
    companion object{
        /**
         * xdpi over 160, so an xdpi of 320 gives a factor of 2, and 10 dp becomes 20 px.
         */
        private fun getPixelScaleFactor(context: Context): Float {
            val displayMetrics = context.resources.displayMetrics
            return displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        }

        fun dpToPx(context: Context, dp: Int): Int {
            return (dp * getPixelScaleFactor(context)).roundToInt()
        }
    }

}

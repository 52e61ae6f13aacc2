// Stand-in for the GPUImage library (a GPU renderer, which can't run here): draws the set image
// into a new bitmap through the set filter's colour matrix, if the filter has one.
package com.gpuimage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

class GPUImage(private val context: Context) {

    private var image: Bitmap? = null
    private var filter: GPUImageFilter? = null

    fun setImage(bitmap: Bitmap?) {
        image = bitmap
    }

    fun setFilter(filter: GPUImageFilter?) {
        this.filter = filter
    }

    /** A new bitmap of the image's size, the image drawn with the filter's colour transform. */
    val bitmapWithFilterApplied: Bitmap
        get() {
            val source = image ?: throw IllegalStateException("No image set")
            val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            filter?.colorMatrix()?.let { paint.colorFilter = ColorMatrixColorFilter(it) }
            Canvas(result).drawBitmap(source, 0f, 0f, paint)
            return result
        }

    /** Lets go of the image (the caller's bitmap is left as it is). */
    fun deleteImage() {
        image = null
    }
}

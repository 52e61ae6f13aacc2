package com.evmevio.custom.sticker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

/**
 * The image of a sticker. While erasing is on, a finger moved over it clears the image's own
 * pixels along its path; the erased copy is kept for later erasing.
 */
class CustomImageView(context: Context) : ImageView(context) {

    private var mErasing = false
    private var mBitmap: Bitmap? = null
    private var mCanvas: Canvas? = null
    // Maps a touch in view coordinates to the same point of mBitmap, fixed at touch down.
    private val mToBitmap = Matrix()
    private var mX = 0f
    private var mY = 0f
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val mEraseListener = View.OnTouchListener { _, event -> erase(event) }

    /**
     * Turns erasing by touch on, or off when it is on.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setOnTouch() {
        if (mErasing) {
            stop()
        } else {
            mErasing = true
            setOnTouchListener(mEraseListener)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun stop() {
        mErasing = false
        // With no listener the image takes no touches, so they reach the canvas again.
        setOnTouchListener(null)
    }

    private fun erase(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!prepareBitmap()) return false
                val point = toBitmap(event)
                mX = point[0]
                mY = point[1]
                // A tap clears a round dot.
                mCanvas?.drawPoint(mX, mY, mPaint)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val point = toBitmap(event)
                mCanvas?.drawLine(mX, mY, point[0], point[1], mPaint)
                mX = point[0]
                mY = point[1]
                invalidate()
            }
        }
        return true
    }

    /**
     * Shows a mutable ARGB copy of the image the first time it is erased, and sets up the mapping
     * from this view to that copy. Returns false when the image is not a bitmap.
     */
    private fun prepareBitmap(): Boolean {
        val image = drawable as? BitmapDrawable ?: return false
        if (image.bitmap !== mBitmap) {
            mBitmap = image.bitmap.copy(Bitmap.Config.ARGB_8888, true)
            mCanvas = Canvas(mBitmap!!)
            setImageBitmap(mBitmap)
        }
        val bitmap = mBitmap!!
        // The image is drawn through imageMatrix inside the padding, at its intrinsic size, which
        // may differ from the bitmap's own size by the screen density.
        imageMatrix.invert(mToBitmap)
        mToBitmap.preTranslate(-paddingLeft.toFloat(), -paddingTop.toFloat())
        mToBitmap.postScale(
            bitmap.width / drawable.intrinsicWidth.toFloat(),
            bitmap.height / drawable.intrinsicHeight.toFloat()
        )
        // The eraser is ERASER_SIZE_DP wide on screen, whatever the image's scale.
        mPaint.strokeWidth = mToBitmap.mapRadius(ERASER_SIZE_DP * resources.displayMetrics.density)
        return true
    }

    private fun toBitmap(event: MotionEvent): FloatArray {
        val point = floatArrayOf(event.x, event.y)
        mToBitmap.mapPoints(point)
        return point
    }

    companion object {
        private const val ERASER_SIZE_DP = 20
    }
}

/*
 * An ImageView that lets the user draw strokes onto an offscreen bitmap, or erase pixels from it,
 * by touch. init must run first, because the touch and draw paths use non-null assertions on the
 * bitmap, canvas, path and paint it creates. Touches flow through onTouch, onMove and onTouchUp,
 * which extend mPath, append DrawCustom records to history, and commit the path to the bitmap on
 * lift. The draw and erase setters rebuild mPaint and discard the unfinished path. onDraw shows
 * the bitmap plus, in draw mode only, the in-progress path.
 */
package com.evmevio.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

import com.evmevio.R

class DrawEraseView : ImageView {
    private var mBitmap: Bitmap? = null
    private var mCanvas: Canvas? = null
    private var mPath: Path? = null
    private var bitmapPaint: Paint? = null
    private var mPaint: Paint? = null
    private var mEraser = false
    private var mX = 0f
    private var mY = 0f
    private var mColor = Color.BLACK
    private var mSizeDraw = 5f
    private var mSizeEraser = 5f
    private var touchUp = true
    /**
     * mDrawAlpha is a 0..255 paint alpha, while mEraseAlpha is a 0..1 fraction.
     */
    private var mDrawAlpha = 255
    private var mEraseAlpha = 1f

    /**
     * Gets one entry per accepted down, move and up event.
     */
    private var history = ArrayList<DrawCustom>()

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    /**
     * x and y are the bitmap's width and height in pixels; the view starts in draw mode.
     */
    fun init(x: Int, y: Int) {
        mBitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888)
        bitmapPaint = Paint(Paint.DITHER_FLAG)
        mCanvas = Canvas(mBitmap!!)
        mPath = Path()
        setBackgroundColor(resources.getColor(R.color.transparent))
        setDraw()
    }

    fun returnBitmap(): Bitmap = mBitmap!!

    fun setDraw() {
        mEraser = false
        mPaint = setPaintDraw()
        mPaint?.alpha = mDrawAlpha
    }

    fun changeDrawColor(col: Int) {
        // Dropping the unfinished path keeps onDraw from showing it in the new color.
        mPath = Path()
        mColor = col
        mPaint = setPaintDraw()
        mPaint?.alpha = mDrawAlpha
    }

    fun changeDrawSize(size: Float) {
        mPath = Path()
        mSizeDraw = size
        mPaint = setPaintDraw()
        mPaint?.alpha = mDrawAlpha
    }

    /**
     * The current paint is kept; storing the alpha lets later paint rebuilds reapply it.
     */
    fun changeDrawAlpha(alpha: Int) {
        mPath = Path()
        mPaint?.alpha = alpha
        mDrawAlpha = alpha
    }

    fun setErase() {
        mEraser = true
        mPaint = setPaintErase()
    }

    fun changeEraserSize(size: Float) {
        mPath = Path()
        mSizeEraser = size
        mPaint = setPaintErase()
    }

    // alpha is a percentage (0..100)
    fun changeEraseAlpha(alpha: Int) {
        mPath = Path()
        // For example, 50 becomes 0.5.
        mEraseAlpha = alpha / 100f
        mPaint = setPaintErase()
    }

    //////////////////////////////////////////////////////////Set Paint////////////////////////////////////////////////////////////
    private fun setPaintDraw(): Paint {
        val p = Paint()
        p.isAntiAlias = true
        p.isDither = true
        p.color = mColor
        p.style = Paint.Style.STROKE
        p.strokeJoin = Paint.Join.ROUND
        p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = mSizeDraw
        p.xfermode = null
        return p
    }

    // Clears pixels on the bitmap; a partial alpha gives a narrower, blurred edge
    private fun setPaintErase(): Paint {
        val p = Paint()
        p.xfermode = null
        p.style = Paint.Style.FILL
        p.strokeCap = Paint.Cap.ROUND
        p.color = Color.TRANSPARENT
        // With size 20 and alpha 0.5, the width is 10 and the edge gets a 20-pixel blur; at alpha
        // 1 the width is 20 with no blur.
        p.strokeWidth = mSizeEraser * mEraseAlpha
        if (mEraseAlpha != 1f) {
            p.maskFilter = BlurMaskFilter(mSizeEraser, BlurMaskFilter.Blur.NORMAL)
        }
        // CLEAR zeroes the destination pixels under the shape, whatever the paint color.
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        return p
    }

    private fun onTouch(x: Float, y: Float) {
        touchUp = false
        mPath?.reset()
        mPath?.moveTo(x, y)
        // The one-pixel curve gives a plain tap a visible mark.
        mPath?.quadTo(x, y, x + 1, y + 1)
        // The eraser stamps a circle at once so it works on touch down; it switches back to STROKE
        // so the later lines and path are stroked.
        if (mEraser) {
            mPaint?.style = Paint.Style.FILL
            mCanvas?.drawCircle(x, y, mSizeEraser / 2, mPaint!!)
            mPaint?.style = Paint.Style.STROKE
        }
        history.add(DrawCustom(TOUCH_START, x, y, mPaint!!, mEraser))
        mX = x
        mY = y
    }

    private fun onMove(x: Float, y: Float) {
        val dx = Math.abs(x - mX)
        val dy = Math.abs(y - mY)
        if (mEraser) {
            // In erase mode each segment goes straight to the bitmap, because onDraw does not
            // render the path while erasing.
            if (dx >= TOLERANCE || dy >= TOLERANCE) {
                mCanvas?.drawLine(mX, mY, x, y, mPaint!!)
                // The previous point is the control point and the midpoint is the end: from (0,0)
                // to (10,4) the curve ends at (5,2).
                mPath?.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
                history.add(DrawCustom(TOUCH_MOVE, x, y, mPaint!!, mEraser))
                mX = x
                mY = y
            }
        } else {
            // Moves under TOLERANCE on both axes are ignored: (0,0) to (5,7) is skipped, while
            // (0,0) to (9,0) is accepted.
            if (dx >= TOLERANCE || dy >= TOLERANCE) {
                mPath?.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
                history.add(DrawCustom(TOUCH_MOVE, x, y, mPaint!!, mEraser))
                mX = x
                mY = y
            }
        }
    }

    private fun onTouchUp() {
        touchUp = true
        mPath?.lineTo(mX, mY)
        history.add(DrawCustom(TOUCH_UP, mX, mY, mPaint!!, mEraser))
        mCanvas?.drawPath(mPath!!, mPaint!!)
        // A fresh path stops onDraw from painting the committed stroke a second time.
        mPath = Path()

        // Rebuilding the paint gives the next stroke its own Paint, so recorded entries keep the
        // old one.
        if (mEraser) {
            setErase()
        } else {
            setDraw()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only the first pointer is tracked.
        val x = event?.getX(0)
        val y = event?.getY(0)
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                onTouch(x!!, y!!)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                onMove(x!!, y!!)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                onTouchUp()
                invalidate()
            }
        }
        // Returning true keeps the move and up events coming.
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (mBitmap != null && canvas != null) {
            canvas.drawBitmap(mBitmap!!, 0f, 0f, bitmapPaint)
        }
        if (!mEraser && canvas != null) {
            canvas.drawPath(mPath!!, mPaint!!)
        }
    }

    /**
     * These are the values stored in DrawCustom.tag.
     */
    private val TOUCH_START = 1
    private val TOUCH_MOVE = 2
    private val TOUCH_UP = 3

    companion object {
        // Minimum movement in pixels before the stroke is extended
        private const val TOLERANCE = 8f
    }
}

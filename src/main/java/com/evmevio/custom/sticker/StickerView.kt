/*
 * Wraps a content view supplied by a subclass in a border and corner handles, so the user can
 * delete, mirror, resize, rotate and toggle an erase mode. Every constructor runs init, which
 * builds the children, calls the subclass hooks and wires the listeners. Those hooks run before
 * the subclass's own property initializers. Dragging the scale handle sends raw screen coordinates
 * to TouchListener. It changes layoutParams within fixed dp bounds and adds rotation around the
 * midpoint between the scale and mirror handles.
 */
package com.evmevio.custom.sticker

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.PI
import kotlin.math.atan2

abstract class StickerView : FrameLayout {

    /**
     * Drawn inside the handle inset; the erase and stop-erase clicks each call changeColor on it.
     */
    private var mBorder: BorderView? = null
    /**
     * A single instance, attached only to the scale handle in scaleTouch.
     */
    private val mTouchListener: View.OnTouchListener = TouchListener()
    private lateinit var mMainView: View
    protected var mScale: ImageView? = null
    protected var mDelete: ImageView? = null
    protected var mMirror: ImageView? = null
    protected var mErase: ImageView? = null
    protected var mStopErase: ImageView? = null
    private var newAngle = 0f
    /**
     * Null until the first ACTION_DOWN on the scale handle; ACTION_MOVE dereferences these with
     * !!, so a DOWN must come first.
     */
    var touchCenterX: Double? = null
    var touchCenterY: Double? = null
    /**
     * The previous raw touch point, overwritten after every move so that each move measures only
     * the change since the last event.
     */
    var scaleOrgX = -1f
    var scaleOrgY = -1f
    var scaleOrgWidth = -1.0
    var scaleOrgHeight = -1.0

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(
        context: Context,
        attrs: AttributeSet, defStyle: Int
    ) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Does nothing while detached; the subclass delete hook runs only after this view has left its
     * parent.
     */
    private fun removeThis() {
        if (parent != null) {
            (parent as ViewGroup).removeView(this)
            delete()
        }
    }

    val angle: Float get() {
        return newAngle
    }

    /**
     * mStopErase is left as it is here, whichever way the flag goes.
     */
    fun setControlsVisibility(isVisible: Boolean) {
        if (!isVisible) {
            mBorder!!.visibility = GONE
            mDelete!!.visibility = GONE
            mMirror!!.visibility = GONE
            mScale!!.visibility = GONE
            mErase!!.visibility = GONE
        } else {
            mBorder!!.visibility = VISIBLE
            mDelete!!.visibility = VISIBLE
            mMirror!!.visibility = VISIBLE
            mScale!!.visibility = VISIBLE
            mErase!!.visibility = VISIBLE
        }
    }

    // Midpoint between the scale handle (top end) and the mirror handle (bottom start) on screen
    val centerX: Float get() {
        // mDelete's size stands in for mMirror's, since all handles share buttonSize. Integer
        // division truncates: scale at x=300 with width 80 gives 340, mirror at x=100 gives 140,
        // so the center is (340+140)/2=240.
        val scale = IntArray(2)
        val mirror = IntArray(2)
        mScale?.getLocationOnScreen(scale)
        mMirror?.getLocationOnScreen(mirror)
        return ((scale[0] + mScale!!.width / 2 + (mirror[0] + mDelete!!.width / 2)) / 2).toFloat()
    }

    val centerY: Float get() {
        val scale = IntArray(2)
        val mirror = IntArray(2)
        mScale?.getLocationOnScreen(scale)
        mMirror?.getLocationOnScreen(mirror)
        return ((scale[1] + mScale!!.height / 2 + (mirror[1] + mDelete!!.height / 2)) / 2).toFloat()
    }

    private fun init(context: Context) {
        mBorder = BorderView(context)
        mScale = ImageView(context)
        mDelete = ImageView(context)
        mMirror = ImageView(context)
        mErase = ImageView(context)
        mStopErase = ImageView(context)
        // setImages runs before the tags and layout are set, so it can only rely on the handle
        // ImageViews existing.
        setImages()
        tag = "DraggableViewGroup"
        mBorder!!.tag = "mBorder"
        mScale!!.tag = "mScale"
        mDelete!!.tag = "mDelete"
        mMirror!!.tag = "mMirror"
        mErase!!.tag = "mErase"
        mStopErase!!.tag = "mStopErase"
        // Half a handle, so the border and content edges run through the handle centers: 40dp at
        // densityDpi 320 is 80px, giving an inset of 40px.
        val inset = convertDpToPixel(BUTTON_SIZE_DP.toFloat()) / 2
        val size = convertDpToPixel(SELF_SIZE_DP.toFloat())
        val sizeImage = convertDpToPixel(SELF_SIZE_DP_IMAGE.toFloat())
        mMainView = mainView()

        // Images start as a 150dp square; any other content starts returnWidth() dp wide and 100dp
        // high.
        val params: LayoutParams =
            if (isImage()) LayoutParams(sizeImage, sizeImage) else LayoutParams(
                convertDpToPixel(returnWidth().toFloat()),
                size
            )
        params.gravity = Gravity.CENTER

        val buttonSize = convertDpToPixel(BUTTON_SIZE_DP.toFloat())
        val mainViewParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // 5px more than the border margin, so the content sits just inside the border line.
        mainViewParams.setMargins(inset + 5, inset + 5, inset + 5, inset + 5)
        val imageParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        imageParams.setMargins(inset, inset, inset, inset)
        val scaleParams = LayoutParams(buttonSize, buttonSize)
        scaleParams.gravity = Gravity.END or Gravity.TOP
        val deleteParams = LayoutParams(buttonSize, buttonSize)
        deleteParams.gravity = Gravity.START or Gravity.TOP
        val mirrorParams = LayoutParams(buttonSize, buttonSize)
        mirrorParams.gravity = Gravity.START or Gravity.BOTTOM
        val eraseParams = LayoutParams(buttonSize, buttonSize)
        eraseParams.gravity = Gravity.END or Gravity.BOTTOM
        val stopEraseParams = LayoutParams(buttonSize, buttonSize)
        // Same corner as the scale handle; the erase listeners switch which of the two is shown.
        stopEraseParams.gravity = Gravity.END or Gravity.TOP

        layoutParams = params
        // Children added later draw on top, so the handles stay above the border and content.
        addView(mMainView, mainViewParams)
        addView(mBorder, imageParams)
        addView(mScale, scaleParams)
        addView(mDelete, deleteParams)
        addView(mMirror, mirrorParams)
        addView(mErase, eraseParams)
        addView(mStopErase, stopEraseParams)
        mStopErase?.visibility = View.INVISIBLE

        scaleTouch()
        deleteTouch()
        flipTouch()
        eraseTouch()
        stopEraseTouch()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun scaleTouch() {
        mScale!!.setOnTouchListener(mTouchListener)
    }

    private fun deleteTouch() {
        mDelete!!.setOnClickListener { removeThis() }
    }

    /**
     * Toggles rotationY between 0 and -180, mirroring horizontally; any other starting value jumps
     * to -180.
     */
    private fun flipTouch() {
        mMirror!!.setOnClickListener {
            mainView().apply {
                rotationY =
                    if (rotationY == -180f) 0f else -180f
                invalidate()
            }
            requestLayout()
        }
    }

    private fun eraseTouch() {
        // Only image stickers hide their handles and show the stop button, but editClick runs in
        // every case.
        mErase!!.setOnClickListener {
            if (isImage()) {
                mBorder?.changeColor()
                mScale?.visibility = View.GONE
                mDelete?.visibility = View.GONE
                mMirror?.visibility = View.GONE
                mErase?.visibility = View.GONE
                mStopErase?.visibility = View.VISIBLE
            }
            editClick()
        }
    }

    private fun stopEraseTouch() {
        mStopErase!!.setOnClickListener {
            mBorder?.changeColor()
            mScale?.visibility = View.VISIBLE
            mDelete?.visibility = View.VISIBLE
            mMirror?.visibility = View.VISIBLE
            mErase?.visibility = View.VISIBLE
            mStopErase?.visibility = View.INVISIBLE
            editClick()
        }
    }

    /**
     * Straight-line distance between the two points.
     */
    internal fun getLength(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val lenX = x1 - x2
        val lenY = y1 - y2
        return Math.hypot(lenX, lenY)
    }

    /**
     * Signed difference between the two bearings from the center, in degrees. For center (0,0),
     * previous (10,0) and current (0,10), the result is 90-0=90. Screen y points down, so positive
     * means clockwise, matching View.rotation. Crossing the ±180 boundary gives about ±360, which
     * looks the same.
     */
    internal fun angleBetween(
        centerX: Double,
        centerY: Double, currentX: Float,
        currentY: Float, previousX: Float,
        previousY: Float
    ): Float {
        val currentAngle: Double =
            atan2(currentY - centerY, currentX - centerX)
        val previousAngle: Double =
            atan2(previousY - centerY, previousX - centerX)

        return toDegrees(currentAngle - previousAngle).toFloat()
    }

    private fun toDegrees(s: Double): Double {
        return 180.0 * s / PI
    }

    /**
     * Scales by densityDpi/160 and truncates: 100dp at 480dpi is 300px.
     */
    private fun convertDpToPixel(dp: Float): Int {
        val metrics = resources.displayMetrics
        return (dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    }

    /**
     * Relative: the angle is added to the current rotation.
     */
    fun setNewRotation(angle: Float) {
        rotation = rotation + angle
        postInvalidate()
        requestLayout()
    }

    /**
     * Same bounds as a drag. Shrinking is allowed only while both sides exceed 100dp, and growing
     * only while both sides are below the maximum. The bounds are checked before dif is added, so
     * one step can overshoot them. Width and height change by the same pixel amount, not in
     * proportion.
     */
    fun setNewScale(scale: Float, dif: Float) {
        val size = convertDpToPixel(SELF_SIZE_DP.toFloat())
        val maxSize =
            if (isImage()) convertDpToPixel((SELF_SIZE_DP * 2.5).toFloat()) else convertDpToPixel((SELF_SIZE_DP * 3.0).toFloat())
        if ((layoutParams.width > size && layoutParams.height > size) ||
            scale > 1
        ) {
            if ((layoutParams.width < maxSize && layoutParams.height < maxSize) ||
                scale < 1
            ) {
                // layoutParams is changed in place; requestLayout below is what makes the new size
                // take effect.
                layoutParams.width += dif.toInt()
                layoutParams.height += dif.toInt()
            }
        }
        postInvalidate()
        requestLayout()
    }

    protected abstract fun mainView(): View

    protected abstract fun isImage(): Boolean

    protected abstract fun returnWidth(): Int

    protected abstract fun returnHeight(): Int

    protected abstract fun setImages()

    protected abstract fun editClick()

    protected abstract fun delete()


    private inner class TouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            // Returning true for every action keeps this handle receiving the MOVE events of the
            // gesture.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    scaleOrgX = event.rawX
                    scaleOrgY = event.rawY
                    scaleOrgWidth = layoutParams.width.toDouble()
                    scaleOrgHeight = layoutParams.height.toDouble()
                    val scale = IntArray(2)
                    val mirror = IntArray(2)
                    mScale?.getLocationOnScreen(scale)
                    mMirror?.getLocationOnScreen(mirror)
                    // Fixed for the whole gesture, even though each move changes this view's size
                    // and rotation.
                    touchCenterX = ((scale[0] + mScale!!.width / 2 + (mirror[0] + mDelete!!.width / 2)) / 2).toDouble()
                    touchCenterY = ((scale[1] + mScale!!.height / 2 + (mirror[1] + mDelete!!.height / 2)) / 2).toDouble()
                }
                MotionEvent.ACTION_MOVE -> {

                    val maxSize =
                        if (isImage()) convertDpToPixel((SELF_SIZE_DP * 2.5).toFloat()) else convertDpToPixel((SELF_SIZE_DP * 3.0).toFloat())
                    val orgDistance = getLength(
                        touchCenterX!!,
                        touchCenterY!!, scaleOrgX.toDouble(), scaleOrgY.toDouble()
                    )
                    val newDistance = getLength(
                        touchCenterX!!,
                        touchCenterY!!, event.rawX.toDouble(), event.rawY.toDouble()
                    )
                    // The ratio only picks the direction of the bound checks; the size itself
                    // changes by the raw pixel difference. Moving from 100px to 120px from the
                    // center gives a ratio of 1.2, and both sides grow by 20px.
                    val scale = newDistance / orgDistance
                    val mScaleFactor: Double = newDistance - orgDistance
                    val size = convertDpToPixel(SELF_SIZE_DP.toFloat())
                    if ((layoutParams.width > size && layoutParams.height > size) ||
                        scale > 1
                    ) {
                        if ((layoutParams.width < maxSize && layoutParams.height < maxSize) ||
                            scale < 1
                        ) {
                            layoutParams.width += mScaleFactor.toInt()
                            layoutParams.height += mScaleFactor.toInt()
                        }
                    }

                    val angle = angleBetween(
                        touchCenterX!!,
                        touchCenterY!!, event.rawX, event.rawY, scaleOrgX, scaleOrgY
                    )

                    // Rotation and size both use the previous point, which is updated only after
                    // both steps.
                    rotation += angle
                    scaleOrgX = event.rawX
                    scaleOrgY = event.rawY

                    postInvalidate()
                    requestLayout()
                }
            }
            return true
        }
    }

    companion object {
        /**
         * All sizes are in dp and are converted with convertDpToPixel wherever they are used.
         */
        private const val BUTTON_SIZE_DP = 40
        private const val SELF_SIZE_DP = 100
        private const val SELF_SIZE_DP_IMAGE = 150
    }
}

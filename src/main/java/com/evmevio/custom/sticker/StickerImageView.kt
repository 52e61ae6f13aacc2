/*
 * Shows an image as a sticker by supplying a CustomImageView as the main view of StickerView and
 * setting the icons for its controls. The image view is created lazily in mainView, and the
 * setters act on it only after that call. Edit and delete taps are passed on to a StickerListener
 * set through initListener. Opacity is stored as a 0–1 fraction and exposed as a 0–255 integer.
 */
package com.evmevio.custom.sticker

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.evmevio.R

class StickerImageView : StickerView {

    /**
     * Stays null until mainView runs, so setImageResource, setAlpha and stop do nothing before
     * then.
     */
    private var mImage: CustomImageView? = null

    private var mListener: StickerListener? = null

    /**
     * Opacity fraction; setAlpha(255) stores 1f and returnAlpha gives 255 back, and toInt
     * truncates rather than rounds.
     */
    private var mAlpha = 1f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    interface StickerListener {

        fun edit()

        fun delete()

    }

    fun initListener(listener: StickerListener) {
        mListener = listener
    }

    fun setImageResource(resId: Int) {
        mImage?.setImageResource(resId)
    }

    fun setVisible() {
        setControlsVisibility(true)
    }

    fun setInvisible() {
        setControlsVisibility(false)
    }

    fun angles(): Float = angle

    fun setAlpha(alpha: Int) {
        mAlpha = alpha.toFloat() / 255
        mImage?.alpha = mAlpha
    }

    fun returnAlpha(): Int = (mAlpha * 255).toInt()

    fun stop() {
        mImage?.stop()
    }

    /**
     * Builds the view on the first call and returns that same instance on every later call.
     */
    override fun mainView(): View {
        if (mImage == null) {
            mImage = CustomImageView(context)
        }
        return mImage!!
    }

    override fun setImages() {
        mDelete?.setImageResource(R.drawable.delete_icon)
        mScale?.setImageResource(R.drawable.rotate_scale_ic)
        mMirror?.setImageResource(R.drawable.mirror_ic)
        mErase?.setImageResource(R.drawable.erase_ic)
        mStopErase?.setImageResource(R.drawable.close_ic)
    }

    override fun editClick() {
        // Enables the image's touch handling before the listener is told about the edit.
        mImage?.setOnTouch()
        mListener?.edit()
    }

    override fun delete() {
        mListener?.delete()
    }

    override fun isImage(): Boolean = true

    override fun returnHeight(): Int = 0

    override fun returnWidth(): Int = 0

}

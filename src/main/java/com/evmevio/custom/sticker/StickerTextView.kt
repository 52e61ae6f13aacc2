/*
 * Shows text as a sticker by supplying an AutoResizeTextView as the main view of StickerView.
 * mainView builds the view once with placeholder text and measures it at a large text size, and
 * returnHeight and returnWidth later read those stored bounds. On an edit tap, editClick sends the
 * current text, color, typeface and 0–255 alpha to the TextListener. The host applies its changes
 * back through setText, setColor, setTypeface and setAlpha.
 */
package com.evmevio.custom.sticker

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.evmevio.R
import com.evmevio.custom.AutoResizeTextView

class StickerTextView : StickerView {

    private var mText: AutoResizeTextView? = null
    /**
     * Holds the last color and typeface set, because editClick reports these values rather than
     * reading them from the view.
     */
    private var mColor = Color.BLACK
    private var mAlpha = 1f
    private var listener: TextListener? = null
    /**
     * Set only in mainView from the placeholder text's pixel bounds, so later setText calls do not
     * change them.
     */
    private var mHeight: Int = 0
    private var mWidth: Int = 0
    private var edit: Boolean = false
    private var mType: Typeface? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    interface TextListener {
        fun edit(text: String, color: Int, font: Typeface, alpha: Int)
        fun delete()
    }

    fun initListener(listener: TextListener) {
        this.listener = listener
    }

    fun angles(): Float = angle

    fun setText(text: String) {
        mText?.text = text
    }

    fun setTypeface(typeface: Typeface) {
        mType = typeface
        mText?.typeface = typeface
    }

    fun setColor(color: Int) {
        mColor = color
        mText?.setTextColor(color)
    }

    fun setInvisible() {
        setControlsVisibility(false)
    }

    fun setVisible() {
        setControlsVisibility(true)
    }

    fun setAlpha(alpha: Int) {
        mAlpha = alpha.toFloat() / 255
        mText?.alpha = mAlpha
    }

    fun returnAlpha(): Int = (mAlpha * 255).toInt()

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates, so 20 dp at 480 dpi gives 60
     * px.
     */
    private fun convertDpToPixel(dp: Float): Int {
        val resources: Resources = context.resources
        val metrics: DisplayMetrics = resources.displayMetrics

        return (dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    }

    override fun mainView(): View {
        // Later calls return the view that the first call built and configured.
        if (mText != null) {
            return mText!!
        }

        mText = AutoResizeTextView(context)
        mText?.text = context.getString(R.string.tmp_text)
        mText?.setTextColor(Color.BLACK)
        // The bounds measured below are taken at this 400 sp size, which makes them large pixel
        // values.
        mText?.textSize = 400f
        mText?.gravity = Gravity.CENTER
        mText?.maxLines = 1
        mText?.minLines = 1

        // Measure the placeholder text to size the sticker
        val rect = Rect()
        val paint: TextPaint? = mText?.paint
        if (paint != null) {
            val mValue = mText!!.text.toString()
            // Fills rect with the tight bounds of the text; if paint is null, rect stays empty and
            // both sizes become 0.
            paint.getTextBounds(mValue, 0, mText!!.length(), rect)
        }
        mWidth = rect.width()
        mHeight = rect.height()

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
        // The text fills the whole sticker frame and is centered in it.
        params.gravity = Gravity.CENTER
        mText?.layoutParams = params

        return mText!!
    }

    override fun setImages() {
        mDelete?.setImageResource(R.drawable.text_delete_ic)
        mScale?.setImageResource(R.drawable.text_rotate_scale_ic)
        mMirror?.setImageResource(R.drawable.text_mirror_ic)
        // The erase control gets the edit icon here, and no image is set for mStopErase.
        mErase?.setImageResource(R.drawable.text_edit_ic)

    }

    override fun editClick() {
        if (listener != null) {
            // Falls back to Typeface.DEFAULT when setTypeface has never been called.
            listener?.edit(mText?.text.toString(), mColor, mType ?: Typeface.DEFAULT, returnAlpha())
        }
        edit = true
    }

    override fun returnHeight(): Int {
        // Converts the stored height from dp to px; a result of 40 gives 60, while 120 is returned
        // as it is.
        return if (convertDpToPixel(mHeight.toFloat()) > 50) convertDpToPixel(mHeight.toFloat()) else 60
    }

    override fun returnWidth(): Int {
        return if (convertDpToPixel(mWidth.toFloat()) > 60) mWidth else 60
    }

    override fun delete() {
        listener?.delete()
    }

    /**
     * Reports to StickerView that this sticker holds text, not an image.
     */
    override fun isImage(): Boolean = false

}

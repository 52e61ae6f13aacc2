/*
 * Holds the layers of an image edit as bitmaps and flattens them on demand by drawing each layer
 * over the ones below it. setCroppedBitmap sets the base image and mWidth, the side length that
 * wider overlays are scaled down to, so it must run before the overlay setters. The getters stack
 * the layers in order: sticker, frame, text, then draw/erase. getForShare lays that stack over the
 * filtered base. Every slot starts as a 1x1 placeholder, and releaseBitmaps puts placeholders
 * back, so the non-null assertions in the getters always find a bitmap.
 */
package com.evmevio.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.evmevio.custom.DrawCustom

class BitmapSaver {

    /**
     * Stays 0 until setCroppedBitmap runs or a narrower frame lowers it.
     */
    private var mWidth = 0
    private var mDraw = ArrayList<DrawCustom>()

    private var mCroppedBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var mStickerBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var mFrameBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var mTextBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var mDrawEraseBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var mFilterBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    /**
     * 180x180 thumbnail of the base, rebuilt each time the base is replaced through
     * setCroppedBitmap or setAlbumBitmap.
     */
    private var mForFilter: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var mEdited: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /**
     * The width picks the branch. A 1080-wide image with w = 720 becomes 720x720 and mWidth
     * becomes 720. A 500-wide image is kept as it is and mWidth becomes 500. Only the scaled
     * branch makes the image square.
     */
    fun setCroppedBitmap(m: Bitmap, w: Int) {
        mCroppedBitmap = if (m.width > w) {
            mWidth = w
            Bitmap.createScaledBitmap(m, w, w, false)
        } else {
            mWidth = m.width
            m
        }
        mForFilter = Bitmap.createScaledBitmap(mCroppedBitmap!!, 180, 180, false)
    }

    /** False, with nothing changed, when the file can't be decoded. */
    fun setAlbumBitmap(filePath: String): Boolean {
        mCroppedBitmap = BitmapFactory.decodeFile(filePath) ?: return false
        mForFilter = Bitmap.createScaledBitmap(mCroppedBitmap!!, 180, 180, false)
        return true
    }

    /**
     * An overlay wider than mWidth is squashed to mWidth x mWidth, and a narrower one is kept
     * unscaled. If mWidth is still 0, createScaledBitmap is given zero sizes and throws.
     */
    fun setStickerBitmap(stickerBitmap: Bitmap) {
        mStickerBitmap = if (stickerBitmap.width > mWidth) {
            Bitmap.createScaledBitmap(
                stickerBitmap, mWidth, mWidth, false
            )
        } else {
            stickerBitmap
        }
    }

    /**
     * A frame narrower than mWidth shrinks the edit to the frame's width: mWidth, the base and the
     * sticker layer are rescaled to match. Text and draw/erase layers that are already set, and
     * the thumbnail, keep their size.
     */
    fun setFrameBitmap(frameBitmap: Bitmap) {
        if (frameBitmap.width > mWidth) {
            mFrameBitmap = Bitmap.createScaledBitmap(frameBitmap, mWidth, mWidth, false)
        } else if (frameBitmap.width < mWidth) {

            mWidth = frameBitmap.width

            mCroppedBitmap = Bitmap.createScaledBitmap(
                mCroppedBitmap!!, mWidth, mWidth, false
            )
            mStickerBitmap = Bitmap.createScaledBitmap(
                mStickerBitmap!!, mWidth, mWidth, false
            )
            mFrameBitmap = frameBitmap
        } else {
            mFrameBitmap = frameBitmap
        }
    }

    fun setTextBitmap(textBitmap: Bitmap) {
        mTextBitmap = if (textBitmap.width > mWidth) {
            Bitmap.createScaledBitmap(textBitmap, mWidth, mWidth, false)
        } else {
            textBitmap
        }
    }

    fun setDrawEraseBitmap(drawEraseBitmap: Bitmap) {
        mDrawEraseBitmap = if (drawEraseBitmap.width > mWidth) {
            Bitmap.createScaledBitmap(drawEraseBitmap, mWidth, mWidth, false)
        } else {
            drawEraseBitmap
        }
    }

    /**
     * Stores the base with the filter drawn over it. Replacing the base afterwards does not update
     * this copy.
     */
    fun setFilterBitmap(filterBitmap: Bitmap) {
        mFilterBitmap = mergeBitmaps(mCroppedBitmap!!, filterBitmap)
    }

    val croppedBitmap: Bitmap get() {
        return mCroppedBitmap!!
    }

    fun getForFrame(): Bitmap {
        return mStickerBitmap!!
    }

    /**
     * The output takes the sticker layer's size, because mergeBitmaps sizes its result from its
     * first argument.
     */
    fun getForText(): Bitmap {
        return mergeBitmaps(mStickerBitmap!!, mFrameBitmap!!)
    }

    fun getForDraw(): Bitmap {
        return mergeBitmaps(getForText(), mTextBitmap!!)
    }


    fun getForFilter(): Bitmap {
        return mForFilter!!
    }


    fun getForFilterB(): Bitmap {
        return mergeBitmaps(getForDraw(), mDrawEraseBitmap!!)
    }

    /**
     * Each call allocates a new bitmap for every merge in the chain.
     */
    fun getForShare(): Bitmap {
        return mergeBitmaps(mFilterBitmap!!, getForFilterB())
    }

    fun getForShareAlbum(): Bitmap {
        return mergeBitmaps(mCroppedBitmap!!, mFilterBitmap!!)
    }

    /**
     * Returns a copy drawn with paint alpha mAlpha (0 to 255) and leaves m unchanged.
     */
    fun createAlphaBitmap(m: Bitmap, mAlpha: Int): Bitmap {
        val bmpAlpha = Bitmap.createBitmap(m.width, m.height, m.config)
        val canvas = Canvas(bmpAlpha)
        val paint = Paint()
        paint.alpha = mAlpha
        canvas.drawBitmap(m, 0f, 0f, paint)
        return bmpAlpha
    }

    /**
     * The output takes dst's size and config. src is drawn at the origin over dst, so any part of
     * src outside dst's bounds is cut off.
     */
    private fun mergeBitmaps(dst: Bitmap, src: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(dst.width, dst.height, dst.config)
        val canvas = Canvas(result)
        canvas.drawBitmap(dst, Matrix(), null)
        canvas.drawBitmap(src, 0f, 0f, null)
        return result
    }

    /**
     * After recycling, each slot gets a fresh placeholder so later getters never hand back a
     * recycled bitmap.
     */
    fun releaseBitmaps() {
        mCroppedBitmap?.recycle()
        mStickerBitmap?.recycle()
        mFrameBitmap?.recycle()
        mTextBitmap?.recycle()
        mDrawEraseBitmap?.recycle()
        mFilterBitmap?.recycle()
        mForFilter?.recycle()
        mEdited?.recycle()
        mCroppedBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mStickerBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mFrameBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mTextBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mDrawEraseBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mFilterBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mForFilter = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mEdited = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mDraw = ArrayList()
    }

    /**
     * Resets the overlay layers without recycling them and keeps the base, the thumbnail and the
     * filtered image.
     */
    fun myAlbumBitmaps() {
        mStickerBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mFrameBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mTextBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mDrawEraseBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mEdited = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mDraw = ArrayList()
    }
}

// Stand-in for SimpleCropView's CropImageView (not available here): an ImageView that loads an
// image from a Uri, turns it by 90 degrees either way, and crops it to its centred square.
// Requests run at once, on the calling thread.
package com.isseiaoki.simplecropview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import java.io.IOException

class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    enum class RotateDegrees(val degrees: Float) {
        ROTATE_90D(90f),
        ROTATE_M90D(-90f)
    }

    /** The loaded image with the rotations applied: what the view shows. */
    private var current: Bitmap? = null

    fun load(uri: Uri): LoadRequest = LoadRequest(this, uri)

    fun crop(uri: Uri): CropRequest = CropRequest(this, uri)

    /** Turns the shown image clockwise (ROTATE_90D) or anticlockwise (ROTATE_M90D). */
    fun rotateImage(degrees: RotateDegrees) {
        val bitmap = current ?: return
        show(rotate(bitmap, degrees.degrees))
    }

    internal fun show(bitmap: Bitmap) {
        current = bitmap
        setImageBitmap(bitmap)
    }

    internal fun decode(uri: Uri): Bitmap {
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot open $uri")
        return stream.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot decode $uri")
    }

    /** The shown image cut to its centred square; decoded from uri if nothing was loaded. */
    internal fun croppedSquare(uri: Uri): Bitmap {
        val bitmap = current ?: decode(uri)
        val side = minOf(bitmap.width, bitmap.height)
        return Bitmap.createBitmap(
            bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side
        )
    }

    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}

/** Decodes the image at the Uri and shows it in the view. */
class LoadRequest internal constructor(private val view: CropImageView, private val uri: Uri) {
    fun execute(callback: LoadCallback) {
        val bitmap = try {
            view.decode(uri)
        } catch (e: Throwable) {
            callback.onError(e)
            return
        }
        view.show(bitmap)
        callback.onSuccess()
    }
}

/** Hands the callback the shown (rotated) image cut to its centred square. */
class CropRequest internal constructor(private val view: CropImageView, private val uri: Uri) {
    fun execute(callback: CropCallback) {
        val cropped = try {
            view.croppedSquare(uri)
        } catch (e: Throwable) {
            callback.onError(e)
            return
        }
        callback.onSuccess(cropped)
    }
}

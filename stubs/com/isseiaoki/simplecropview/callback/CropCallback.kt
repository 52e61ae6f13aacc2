// Stand-in for SimpleCropView (not available here): given the result of
// CropImageView.crop(..).execute, or why there is none.
package com.isseiaoki.simplecropview.callback

import android.graphics.Bitmap

interface CropCallback {
    fun onSuccess(cropped: Bitmap?)

    fun onError(e: Throwable?)
}

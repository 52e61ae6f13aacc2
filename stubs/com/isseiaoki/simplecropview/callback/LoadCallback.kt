// Stand-in for SimpleCropView (not available here): told when CropImageView.load(..).execute
// has shown the image, or why it could not.
package com.isseiaoki.simplecropview.callback

interface LoadCallback {
    fun onSuccess()

    fun onError(e: Throwable)
}

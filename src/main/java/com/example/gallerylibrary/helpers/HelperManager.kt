package com.example.gallerylibrary.helpers

import android.app.Activity
import android.os.SystemClock

object HelperManager {

    // Time of the last click that was let through; null until the first one.
    private var mLastClick: Long? = null

    /**
     * Width of the display in pixels.
     */
    fun getScreenWidth(activity: Activity): Int {
        return activity.resources.displayMetrics.widthPixels
    }

    /**
     * True for a click that comes within 1500 ms of the last one let through, the same guard the
     * app's screens use. A click let through starts a new 1500 ms.
     */
    fun isCrazyTesterClickDetected(): Boolean {
        val lastClick = mLastClick
        if (lastClick == null || SystemClock.elapsedRealtime() - lastClick > 1500) {
            mLastClick = SystemClock.elapsedRealtime()
            return false
        }
        return true
    }
}

// Stand-in for the Google Mobile Ads SDK (not available here): the ad callbacks, all no-ops
// until overridden. The stand-in's requests never fill, so only onAdFailedToLoad is ever called.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
    open fun onAdOpened() {}
}

/** The "no fill" error code: the server had no ad to give. */
internal const val NO_FILL = 3

/** Reports a failed load to the listener later, on the main thread, as the real SDK does. */
internal fun postNoFill(listener: () -> AdListener?) {
    Handler(Looper.getMainLooper()).post { listener()?.onAdFailedToLoad(NO_FILL) }
}

// Stand-in for the Google Mobile Ads SDK (not available here): a native ad's assets. The
// stand-in loader never makes one; the class exists for the code's types and listeners.
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    open val headline: String? = null
    open val callToAction: String? = null

    open fun destroy() {}

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}

// Stand-in for the Google Mobile Ads SDK (not available here): a native ad loader whose
// requests never fill. loadAd and loadAds report onAdFailedToLoad on the main thread, no native
// ad is ever handed out, and isLoading is false.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(private val adListener: AdListener?) {

    val isLoading: Boolean
        get() = false

    fun loadAd(request: AdRequest) {
        postNoFill { adListener }
    }

    fun loadAds(request: AdRequest, count: Int) {
        postNoFill { adListener }
    }

    class Builder(context: Context, adUnitId: String) {
        private var adListener: AdListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener): Builder = this

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        fun build(): AdLoader = AdLoader(adListener)
    }
}

// Stand-in for the Google Mobile Ads SDK (not available here): a full-screen ad that never
// loads. loadAd reports onAdFailedToLoad on the main thread; isLoaded stays false; show does
// nothing.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {

    var adUnitId: String? = null
    var adListener: AdListener? = null

    val isLoaded: Boolean
        get() = false

    fun loadAd(request: AdRequest) {
        postNoFill { adListener }
    }

    fun show() {}
}

// Stand-in for the Google Mobile Ads SDK (not available here): a banner that is an empty view.
// loadAd never fills; it reports onAdFailedToLoad to the listener, if one is set.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        postNoFill { adListener }
    }
}

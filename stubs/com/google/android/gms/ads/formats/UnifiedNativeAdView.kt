// Stand-in for the Google Mobile Ads SDK (not available here): the frame of a native ad. It
// only keeps the asset views and the ad it is given.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var headlineView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null

    private var nativeAd: UnifiedNativeAd? = null

    fun setNativeAd(ad: UnifiedNativeAd) {
        nativeAd = ad
    }
}

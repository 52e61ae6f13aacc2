package com.example.gallerylibrary.adapter

import android.app.Activity

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.evmevio.adapters.AdapterWithNative
import com.example.gallerylibrary.model.NativeAdSettings as GalleryNativeAdSettings

/**
 * The app's AdapterWithNative, set up from the gallery's own NativeAdSettings. Ad slots in mData
 * are AdapterWithNative.NativeAdItem markers. Inside a subclass the simple name NativeAdSettings
 * means AdapterWithNative.NativeAdSettings, so the gallery's one is named in full.
 */
abstract class AdapterWithNativeGallery(
    activity: Activity,
    mData: List<Any>,
    nativeAdSettings: GalleryNativeAdSettings
) : AdapterWithNative(
    activity,
    mData,
    AdapterWithNative.NativeAdSettings(
        radius = nativeAdSettings.isRadiusEnabled,
        stroke = nativeAdSettings.isStrokeEnabled,
        bgdColor = nativeAdSettings.bgdColor,
        titleColor = nativeAdSettings.titleColor,
        ctaTextColor = nativeAdSettings.ctaTextColor,
        ctaBgdColor = nativeAdSettings.ctaBgdColor,
        ctaStrokeColor = nativeAdSettings.ctaStrokeColor
    ),
    nativeAdSettings.isBigNative
) {

    /**
     * The gallery keeps its ads in a list of Any; only the UnifiedNativeAd entries are shown.
     */
    @JvmName("setGalleryNativeAds")
    fun setNativeAds(mNativeAds: List<Any>) {
        super.setNativeAds(mNativeAds.filterIsInstance<UnifiedNativeAd>())
    }
}

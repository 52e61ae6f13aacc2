package com.example.gallerylibrary.model

/**
 * Look of the native ad cells; AdapterWithNativeGallery hands these on to
 * AdapterWithNative.NativeAdSettings.
 */
data class NativeAdSettings(
    var isRadiusEnabled: Boolean = false,
    var isStrokeEnabled: Boolean = false,
    var isBigNative: Boolean = false,
    var bgdColor: Int = 0,
    var ctaBgdColor: Int = 0,
    var ctaStrokeColor: Int = 0,
    var ctaTextColor: Int = 0,
    var titleColor: Int = 0
)

// Stand-in for the Google Mobile Ads SDK (not available here): initialising does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) {}

    fun initialize(context: Context, applicationId: String?) {}
}

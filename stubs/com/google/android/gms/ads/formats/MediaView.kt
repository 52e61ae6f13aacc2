// Stand-in for the Google Mobile Ads SDK (not available here): the native ad's media area, an
// empty view.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)

// Stand-in for the Google Mobile Ads SDK (not available here): an ad request that carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

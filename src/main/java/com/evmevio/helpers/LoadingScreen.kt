/*
 * Covers the current activity with a loading overlay while an interstitial ad loads, showing a
 * percentage that a countdown timer drives. The overlay is removed when the timer runs out, when
 * the ad is closed, or when the ad cannot be shown. If the ad loads first, the timer is cancelled
 * and the ad is shown one second later. The activity must be a MainActivity, because each ad
 * callback casts to it.
 */
package com.evmevio.helpers

import android.app.Activity
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.evmevio.R
import com.evmevio.activities.MainActivity

class LoadingScreen {
    private val handler = Handler()
    private lateinit var rootView: ViewGroup
    private lateinit var progressTv: TextView
    private lateinit var interstitialAD: InterstitialAd

    private lateinit var loadingScreen: View
    private lateinit var activity: Activity
    private lateinit var timer: CountDownTimer
    private var isPaused = false
    var maxTime = 0L
    /**
     * Posted with a one-second delay by showInterstitial; if by then the activity is finishing or
     * paused, the overlay is dropped instead of showing the ad.
     */
    private val showStartInterstitialRunnable = {
        if(!activity.isFinishing && !isPaused) {
            interstitialAD.show()
        }else{
            rootView.removeView(loadingScreen)
        }
    }

    /**
     * Must be called before showInterstitial or the posted runnable runs, since it sets every
     * lateinit field they read.
     */
    fun initStartInterstitial(newActivity: Activity) {
        activity = newActivity
        loadingScreen = View.inflate(activity, R.layout.loading, null)
        isPaused = false
        rootView = (activity.window.decorView.findViewById(android.R.id.content) as ViewGroup)
        rootView.addView(loadingScreen)
        progressTv = activity.findViewById(R.id.progres)

        MobileAds.initialize(activity, activity.getString(R.string.AdMobAppID))
        interstitialAD = InterstitialAd(activity)
        interstitialAD.adUnitId = activity.getString(R.string.interstitialIDStart)
        interstitialAD.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Stops the countdown, so onFinish never removes the overlay; onAdClosed or the
                // delayed runnable does that instead.
                timer.cancel()
                showInterstitial()
                (activity as MainActivity).refreshNativeAd()
            }

            // The overlay stays until the countdown's onFinish removes it.
            override fun onAdFailedToLoad(i: Int) {
                (activity as MainActivity).refreshNativeAd()
            }

            override fun onAdClosed() {
                (activity as MainActivity).refreshNativeAd()
                rootView.removeView(loadingScreen)
            }
        }
        interstitialAD.loadAd(AdRequest.Builder().build())
        maxTime = activity.resources.getInteger(R.integer.loadingScreenMaxWaitTimeMillis).toLong()
        timer = object : CountDownTimer(maxTime, 100) {
            override fun onTick(millisUntilFinished: Long) {
                // Elapsed share of maxTime, e.g. maxTime 5000 and 2000 ms left gives 100 * 3000 /
                // 5000 = 60, shown as "60/100%"; below 500 ms left it shows 100.
                val percentage =
                    100 * ((maxTime - millisUntilFinished).toFloat() / maxTime.toFloat())
                val number = if(millisUntilFinished < 500) 100 else percentage.toInt()
                progressTv.text = "$number/100%"
            }

            override fun onFinish() {
                rootView.removeView(loadingScreen)
            }
        }
        timer.start()
    }

    /**
     * Forces the progress text to 100 at once, then delays the ad by one second unless paused.
     */
    private fun showInterstitial() {
        progressTv.text = "100/100%"
        if(!isPaused){
            handler.postDelayed(showStartInterstitialRunnable, 1000)
        }
    }
}

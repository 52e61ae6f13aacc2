/*
 * Shows an edited bitmap and lets the user save it to a file or share it through the system
 * chooser, with a banner ad and an interstitial ad around those actions. onCreate sets the layout
 * and then runs init, which starts the ads and wires the buttons. It takes the bitmap from mSaver
 * according to an intent flag and reserves a save file before setting the save and share handlers.
 * The back, home and share buttons share one last-click timestamp, so an accepted tap on any of
 * them blocks the others for 1.5 seconds. The file manager's deleteTmp is called on back press and
 * again on destroy.
 */
package com.evmevio.activities

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.evmevio.R
import com.evmevio.activities.MainActivity.Companion.mOswaldBold
import com.evmevio.activities.MainActivity.Companion.mSaver
import com.evmevio.helpers.FileManager
import java.io.File

class ShareActivity : AppCompatActivity() {
    /**
     * Built with the activity as its argument when the object is constructed, before onCreate has
     * run.
     */
    private val fm: FileManager = FileManager(this)
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var adView: AdView
    private var mFile: File? = null
    private var mBitmap: Bitmap? = null
    /**
     * Elapsed-realtime milliseconds of the last accepted tap on back, home or share; it starts at
     * 0, so the first tap passes once the clock is past 1500.
     */
    private var mLastClick: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        init()
    }

    private fun init() {
        adMob()
        val shareText: TextView = findViewById(R.id.shareText)
        shareText.typeface = mOswaldBold
        returnFilter()
        returnHome()

        // This boolean extra picks which of mSaver's two getters supplies the bitmap; a missing
        // extra counts as false and uses getForShare().
        mBitmap = if (intent.getBooleanExtra(getString(R.string.flag_from_my_album), false))
            mSaver.getForShareAlbum()
        else
            mSaver.getForShare()
        val forShare: ImageView = findViewById(R.id.editedShare)
        // The chosen getter must return a non-null bitmap here, and the save and share handlers
        // read mBitmap with !! as well.
        forShare.setImageBitmap(mBitmap!!)

        // The target file is created once per screen, so every save tap writes to this same mFile.
        mFile = fm.createSaveImage()
        save()
        share()
    }

    private fun adMob() {
        adView = findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interstitialID)
        // Each close, click or open requests a fresh interstitial, so a new ad starts loading
        // after every showing.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }

            override fun onAdClicked() {
                super.onAdClicked()
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }

            override fun onAdOpened() {
                super.onAdOpened()
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    private fun returnFilter() {
        val returnFilter: ImageView = findViewById(R.id.returnFilter)
        returnFilter.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Example: with the last accepted tap at 10000 ms, a tap at 11200 gives 1200,
                    // which is not over 1500, so it is ignored; a tap at 11600 passes and resets
                    // the stamp.
                    if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                        mLastClick = SystemClock.elapsedRealtime()
                        finish()
                    }
                }
            }
        )
    }

    private fun returnHome() {
        val returnHome: ImageView = findViewById(R.id.returnHome)
        returnHome.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                        mLastClick = SystemClock.elapsedRealtime()
                        // Bitmaps are released before leaving; if MainActivity is already in the
                        // task, CLEAR_TOP closes the activities above it, this one included.
                        mSaver.releaseBitmaps()
                        startActivity(
                            Intent(this@ShareActivity, MainActivity::class.java)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra(getString(R.string.flag_exit), false)
                        )
                    }
                }
            }
        )
    }

    private fun save() {
        val saveBtn: ImageView = findViewById(R.id.saveBtn)
        saveBtn.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Save has no debounce and writes on every tap; the interstitial is shown only
                    // if one has finished loading.
                    fm.saveImage(mFile!!, mBitmap!!)
                    if (mInterstitialAd.isLoaded)
                        mInterstitialAd.show()
                }
            }
        )
    }

    private fun share() {
        val shareBtn: ImageView = findViewById(R.id.shareBtn)
        shareBtn.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                        mLastClick = SystemClock.elapsedRealtime()
                        // Each accepted tap writes a new temporary copy of the bitmap for the
                        // chooser.
                        val fileTmp: File = fm.createTmpImage(mBitmap!!)
                        val share: Intent
                        // From Nougat on, file URIs must go through the FileProvider
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The authority must match a provider declared as the package name
                            // plus ".provider"; the read grant lets the receiving app open the
                            // content URI.
                            val photoURI: Uri =
                                FileProvider.getUriForFile(this@ShareActivity, applicationContext.packageName + ".provider", fileTmp)
                            share = Intent()
                            share.action = Intent.ACTION_SEND
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            share.putExtra(Intent.EXTRA_STREAM, photoURI)
                            share.type = "image/*"
                        } else {
                            share = Intent()
                            share.action = Intent.ACTION_SEND
                            // Older versions pass the plain file URI and set no permission flag.
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileTmp))
                            share.type = "image/*"
                        }
                        try {
                            // A failure to start the chooser is only logged at debug level.
                            startActivity(Intent.createChooser(share, "Share"))
                        } catch (e: Exception) {
                            Log.d("exceptionnew", e.toString())
                        }
                    }
                }
            }
        )
    }

    override fun onBackPressed() {
        // Temporary files are cleared before the activity finishes; onDestroy makes the same call,
        // so a back press leads to two calls.
        fm.deleteTmp()
        super.onBackPressed()
    }

    override fun onDestroy() {
        fm.deleteTmp()
        super.onDestroy()
    }
}

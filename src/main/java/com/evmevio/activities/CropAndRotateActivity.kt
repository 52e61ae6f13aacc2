/*
 * Loads an image file, whose path arrives as an intent extra, into a CropImageView and lets the
 * user rotate it in 90-degree steps and crop it. The cropped bitmap is then handed to
 * MainActivity.mSaver and SelectStickerActivity is opened. Loading and cropping run through the
 * library's callbacks: a load error only shows a toast, while the crop shows a blocking progress
 * dialog from showProgress that mCropCallback dismisses on success or error. The back and next
 * buttons share mLastClick as a 1500 ms click guard, and the rotate buttons have none.
 */
package com.evmevio.activities

import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.evmevio.R
import java.io.File

class CropAndRotateActivity : AppCompatActivity() {

    /**
     * File path taken from the flag_crop extra and passed to both load() and crop().
     */
    private var path: String? = null

    private var mCropImage: CropImageView? = null
    /**
     * Elapsed-realtime time of the last accepted back or next click. A click counts only if more
     * than 1500 ms have passed since then, so a double tap cannot finish twice or start two crops.
     */
    private var mLastClick: Long = 0
    private var mAlertBuilder: AlertDialog.Builder? = null
    private var mProgressDialog: AlertDialog? = null
    private lateinit var mLinear : LinearLayout
    private lateinit var mProgress : ProgressBar
    private lateinit var mText : TextView
    private lateinit var textParams : LinearLayout.LayoutParams
    private lateinit var wrapParams : LinearLayout.LayoutParams
    private lateinit var adView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.crop_and_rotate_activity)
        init()
    }

    private fun init() {
        adMob()
        // mCropImage must be found before loadImage runs, because loadImage reaches the view
        // through a safe call and would silently do nothing while it is still null.
        mCropImage = findViewById(R.id.cropImageView)
        val mTextView = findViewById<TextView>(R.id.cropRotateText)
        mTextView.typeface = MainActivity.mOswaldMedium
        path = intent.getStringExtra(getString(R.string.flag_crop))
        loadImage()
        getBack()
        nextSticker()
        rotateLeft()
        rotateRight()

    }
    private fun adMob(){
        adView = findViewById(R.id.adView)
        adView.loadAd(AdRequest.Builder().build())

    }

    private fun getBack() {
        findViewById<ImageView>(R.id.returnMain).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                    mLastClick = SystemClock.elapsedRealtime()
                    finish()
                }
            }
        })
    }

    private fun nextSticker() {
        findViewById<ImageView>(R.id.nextSticker).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                    mLastClick = SystemClock.elapsedRealtime()
                    // The dialog is shown before the crop starts and is dismissed in mCropCallback.
                    showProgress()
                    mCropImage?.crop(Uri.fromFile(File(path)))?.execute(mCropCallback)
                }
            }
        })

    }

    private fun rotateLeft() {
        findViewById<ImageView>(R.id.rotateLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Rotation is not debounced, so each tap turns the image another -90 degrees.
                mCropImage?.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D)
            }
        })
    }

    private fun rotateRight() {
        findViewById<ImageView>(R.id.rotateRight).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mCropImage?.rotateImage(CropImageView.RotateDegrees.ROTATE_90D)
            }
        })
    }


    private fun loadImage() {
        mCropImage?.load(Uri.fromFile(File(path)))?.execute(mLoadCallback)
    }

    private val mLoadCallback = object : LoadCallback {
        override fun onSuccess() {

        }

        override fun onError(e: Throwable) {
            Toast.makeText(this@CropAndRotateActivity, getString(R.string.image_not_loaded), Toast.LENGTH_SHORT).show()
        }
    }


    private val mCropCallback = object : CropCallback {
        override fun onSuccess(cropped: Bitmap?) {
            // The bitmap and the target width are stored on MainActivity.mSaver before the next
            // activity starts. This activity does not finish, so it stays on the back stack and
            // returning brings the user back to cropping.
            MainActivity.mSaver.setCroppedBitmap(cropped!!,
                    getWidthForCrop()
            )
            val intent = Intent(this@CropAndRotateActivity, SelectStickerActivity::class.java)
            startActivity(intent)
            // The dialog is dismissed after startActivity, so it stays up until the next activity
            // has been launched.
            mProgressDialog?.dismiss()
        }

        override fun onError(e: Throwable?) {
            mProgressDialog?.dismiss()
            Toast.makeText(this@CropAndRotateActivity, getString(R.string.image_not_loaded), Toast.LENGTH_SHORT).show()
        }
    }



    /**
     * Builds a non-cancelable dialog in code: a horizontal row with an indeterminate progress bar
     * tinted customBlue, next to a please-wait label. Each call creates a new dialog and replaces
     * mProgressDialog, which the crop callbacks dismiss.
     */
    private fun showProgress(){
        mLinear = LinearLayout(this)
        mLinear.orientation = LinearLayout.HORIZONTAL
        mLinear.setPadding(30, 30, 30, 30)
        mLinear.gravity = Gravity.CENTER
        wrapParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        wrapParams.gravity = Gravity.CENTER
        mLinear.layoutParams = wrapParams
        mProgress = ProgressBar(this)
        mProgress.indeterminateDrawable.setColorFilter(mProgress.resources.getColor(R.color.customBlue), PorterDuff.Mode.SRC_IN)
        mProgress.isIndeterminate = true
        mProgress.setPadding(0, 0, 30, 0)
        mProgress.layoutParams = wrapParams
        textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParams.gravity = Gravity.CENTER
        mText = TextView(this)
        mText.text = getString(R.string.please_wait)
        mText.textSize = 20f
        mText.layoutParams = textParams
        mLinear.addView(mProgress)
        mLinear.addView(mText)
        mAlertBuilder = AlertDialog.Builder(this)
        mAlertBuilder?.setCancelable(false)
        mAlertBuilder?.setView(mLinear)
        mProgressDialog = mAlertBuilder?.create()
        mProgressDialog?.show()
        // The window size is set to wrap content after show(), so the dialog hugs the row instead
        // of keeping its default width.
        if (mProgressDialog?.window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(mProgressDialog?.window?.attributes)
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            mProgressDialog?.window?.attributes = layoutParams
        }

    }



    /**
     * Scales dp by densityDpi over DENSITY_DEFAULT (160). For example, 16 dp at 480 dpi gives 16 ×
     * 3 = 48 px, truncated toward zero by toInt().
     */
    private fun convertDpToPixel(dp: Float): Int {
        val metrics = resources.displayMetrics
        return (dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    }

    /**
     * Full screen width in pixels minus 16 dp, taking the width from the system Resources and the
     * density from this activity's resources. On a 1080 px wide, 480 dpi screen this gives 1080 −
     * 48 = 1032.
     */
    private fun getWidthForCrop(): Int {
        return Resources.getSystem().displayMetrics.widthPixels - convertDpToPixel(16f)
    }

}

/*
 * Lets the user choose a frame overlay for the cropped bitmap held by MainActivity.mSaver, set its
 * transparency, and go on to AddTextActivity with the result stored. init sets things up in a
 * fixed order: ads start loading, click handlers are attached, frame drawables are read into
 * mFrames, and the list is built with native-ad placeholders. mFrames mixes StickerFrame entries
 * with NativeAdItem placeholders, so every index, including selectedFrame, refers to that mixed
 * list. Native ads arrive later through the AdLoader callback and reach the adapter through
 * setNative, which onResume repeats on later visits.
 */
package com.evmevio.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.evmevio.R
import com.evmevio.adapters.AdapterWithNative
import com.evmevio.adapters.FrameAdapter
import com.evmevio.helpers.DrawableReader
import com.evmevio.helpers.PixelUtil
import com.evmevio.models.StickerFrame

class SelectFrameActivity: AppCompatActivity() {

    private lateinit var mViewManagerFrame: RecyclerView.LayoutManager
    private lateinit var mViewAdapterFrame: RecyclerView.Adapter<*>
    private lateinit var mRecyclerViewFrame: RecyclerView

    private lateinit var adView: AdView
    /**
     * Shared with FrameAdapter, so any insert here shifts the positions the adapter and
     * selectedFrame see.
     */
    private val mFrames: ArrayList<Any> = arrayListOf()
    /**
     * Last seek bar value, read by saveBit when building the alpha bitmap.
     */
    private var mAlpha: Int = 255
    private var imageView: ImageView? =  null
    /**
     * Index into mFrames, or null until a frame is tapped; saveBit then stores the transparent
     * drawable.
     */
    private var selectedFrame: Int? = null
    /**
     * Shared by the back and next buttons, so a tap on either blocks both for 1.5 seconds.
     */
    private var mLastClick: Long = 0
    private var mBitmap: Bitmap? = null
    private var mNativeAds: ArrayList<UnifiedNativeAd>? = null
    private var adsNumber = 0
    /**
     * Offset of the first native slot computed in setData.
     */
    private var nativeAfterXRows: Int = 3
    private var numberOfAds = 0
    private var adLoader: AdLoader? = null
    /**
     * The first onResume is skipped because init has already called setNative.
     */
    private var firstEntrance = true
    private var nativePositions = ArrayList<Int>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_frame_activity)
        init()
    }

    private fun init() {
        mRecyclerViewFrame = findViewById(R.id.frameRecyclerView)

        // Must run before initFrameView, which calls setNative(mNativeAds!!) and needs mNativeAds
        // to be non-null.
        adMob()

        findViewById<TextView>(R.id.selectTextFrame).typeface = MainActivity.mOswaldRegular
        findViewById<TextView>(R.id.frameText).typeface = MainActivity.mOswaldBold

        getBack()

        nextText()

        // Must come before initFrameView, because setData computes ad slots from the size of
        // mFrames.
        openFrames()


        initFrameView()

        transparency()

        setImage()

        findViewById<ImageView>(R.id.editedFrame).setImageBitmap(MainActivity.mSaver.getForFrame())


    }


    private fun setImage() {
        mBitmap = MainActivity.mSaver.croppedBitmap

        imageView = ImageView(this)
        imageView?.setImageBitmap(mBitmap)
        val displayMetrics = resources.displayMetrics
        // The image is a square as wide as the screen minus the value PixelUtil returns for 16.
        val screenWidth = displayMetrics.widthPixels - PixelUtil.dpToPx(this, 16)
        val params = LinearLayout.LayoutParams(screenWidth, screenWidth)

        imageView?.layoutParams = params
        findViewById<ConstraintLayout>(R.id.imageContainerFrame).addView(imageView)
    }

    private fun adMob() {
        adView = findViewById(R.id.adView)
        adView.loadAd(AdRequest.Builder().build())

        mNativeAds = ArrayList()
        // Each loaded ad is appended, and setNative runs only once the loader reports it is no
        // longer loading, which normally happens after the last ad of the batch of up to 5
        // requested below.
        adLoader = AdLoader.Builder(this, getString(R.string.adMob_native_stickers_dialog))
            .forUnifiedNativeAd {
                mNativeAds?.add(it)
                if (!adLoader!!.isLoading)
                    setNative(mNativeAds!!)
            }
            .withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdOpened()

                }
            }).build()
        adLoader?.loadAds(AdRequest.Builder().build(), 5)
    }

    private fun getBack() {
        findViewById<ImageView>(R.id.returnSticker).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Ignore repeated taps within 1.5 seconds
                if (SystemClock.elapsedRealtime() - mLastClick <= 1500){
                    return
                }
                mLastClick = SystemClock.elapsedRealtime()
                finish()
            }

        })
    }

    private fun nextText() {
        findViewById<ImageView>(R.id.nextText).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // saveBit runs before AddTextActivity starts, so the frame bitmap is already
                // stored when the next screen reads it.
                if (SystemClock.elapsedRealtime() - mLastClick <= 1500){
                    return
                }
                saveBit()
                mLastClick = SystemClock.elapsedRealtime()
                val intent = Intent(this@SelectFrameActivity, AddTextActivity::class.java)
                startActivity(intent)
            }

        })
    }

    private fun transparency() {
        findViewById<SeekBar>(R.id.transparencyFrame).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                // Live preview: only the overlay view's alpha changes; the stored bitmap is built
                // later in saveBit.
                findViewById<ImageView>(R.id.frameView).imageAlpha = progress
                mAlpha = seekBar!!.progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                findViewById<ImageView>(R.id.frameView).imageAlpha = seekBar!!.progress
                mAlpha = seekBar.progress
            }

        })
    }

    private fun saveBit() {
        if (selectedFrame != null) {

            // Decodes the full frame drawable, not the list icon, and bakes mAlpha into it before
            // storing.
            val bg = BitmapFactory.decodeResource(resources, (mFrames[selectedFrame!!] as StickerFrame).rawId!!)

            MainActivity.mSaver.setFrameBitmap(MainActivity.mSaver.createAlphaBitmap(bg, mAlpha))
        } else {
            // With no frame chosen, the transparent drawable is stored without applying mAlpha.
            MainActivity.mSaver.setFrameBitmap(BitmapFactory.decodeResource(resources, R.drawable.trans))
        }
    }

    private fun openFrames() {

        // Frame names and icon names are paired by index, so both lists must be in matching order
        // and iconsNames must be at least as long as the frame list, or iconsNames[index] throws.
        with(DrawableReader.getDrawableNames(this,"frame", "ic")) {
            val iconsNames = DrawableReader.getDrawableNames(this@SelectFrameActivity, "frame_ic")


            // Entry 0 is the no-frame option, so loaded frames get numbers starting at 1.
            val f = StickerFrame(0)
            f.icon = R.drawable.no_frame_ic
            f.rawId = R.drawable.trans
            mFrames.add(f)

            forEachIndexed { index, name ->
                val frame = StickerFrame(index + 1)

                // getIdentifier returns 0 when the name is not found.
                frame.icon = resources.getIdentifier(iconsNames[index], "drawable", packageName)

                frame.rawId = resources.getIdentifier(name, "drawable", packageName)

                mFrames.add(frame)

            }

        }
    }

    private fun initFrameView() {

        // Placeholders are inserted into mFrames before the adapter is created, so the adapter
        // sees the final list.
        setData()

        val recyclerView = findViewById<RecyclerView>(R.id.frameRecyclerView)

        val nativeSettings = AdapterWithNative.NativeAdSettings()
        with(nativeSettings) {
            radius = recyclerView.resources.getBoolean(R.bool.nativeRVCtaRadius)
            stroke = recyclerView.resources.getBoolean(R.bool.nativeRVCtaStroke)
            ctaBgdColor = ContextCompat.getColor(this@SelectFrameActivity, R.color.nativeHomeCtaBgdColor)
            ctaTextColor = ContextCompat.getColor(this@SelectFrameActivity, R.color.nativeHomeCtaTextColor)
            titleColor = ContextCompat.getColor(this@SelectFrameActivity, R.color.nativeDialogCtaStrokeColor)
            bgdColor = ContextCompat.getColor(this@SelectFrameActivity, R.color.nativeDialogCtaBGColor)
            nativeContainerPaddingPercent = 0.01f
        }


        mViewManagerFrame = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val frameListener: FrameAdapter.FrameListener = object : FrameAdapter.FrameListener {
            override fun select(position: Int) {


                // Only one frame stays selected; placeholders have no selected flag and are
                // skipped.
                for (f in mFrames) {
                    if (f is StickerFrame)
                        f.selected = false
                }
                (mFrames[position] as StickerFrame).selected = true
                selectedFrame = position
                // Setting progress in code fires onProgressChanged when the value changes, which
                // resets the preview alpha and mAlpha for the new frame.
                findViewById<SeekBar>(R.id.transparencyFrame).progress = findViewById<SeekBar>(R.id.transparencyFrame).max
                findViewById<ImageView>(R.id.frameView).setImageResource((mFrames[position] as StickerFrame).rawId!!)
                // A full refresh redraws the old and new highlight together.
                mViewAdapterFrame.notifyDataSetChanged()
            }
        }
        mViewAdapterFrame = FrameAdapter(
            this,
            mFrames,
            frameListener,
            nativeSettings,
            false
        )
        with(recyclerView) {

            layoutManager = mViewManagerFrame
            adapter = mViewAdapterFrame

        }
        mRecyclerViewFrame = recyclerView
        // Ads load asynchronously, so mNativeAds is usually still empty here and setNative does
        // nothing; the loader callback supplies them later.
        setNative(mNativeAds!!)
    }

    private fun setNative(nativeAds: MutableList<UnifiedNativeAd>) {
        numberOfAds = nativeAds.size
        if(nativeAds.isNotEmpty()) {
            // Also guards the loader callback in case it fires before the adapter is attached.
            if(mRecyclerViewFrame.adapter != null) {
                (mRecyclerViewFrame.adapter as AdapterWithNative).setNativeAds(nativeAds)
                (mRecyclerViewFrame.adapter as AdapterWithNative).setNativePositions(nativePositions)
                mRecyclerViewFrame.adapter?.notifyDataSetChanged()
            }
        }
    }

    // Reserves a native ad slot after every few frames
    private fun setData(){
        nativePositions.clear()

        // Worked example: with 14 entries, adsNumber is 2, and the loop below tests positions 3, 9
        // and 15, since the step is i*6; it keeps 3 and 9 because 15 is not below 14.
        adsNumber = mFrames.size / 5

        for (i in 0..adsNumber) {
            if (nativeAfterXRows + (i * 5 + i) < mFrames.size) {
                nativePositions.add(nativeAfterXRows + (i * 5 + i))
            }
        }

        for (i in nativePositions.indices){
            // Inserting at 3 shifts later entries, so the one at 9 was originally at 8, which
            // leaves five frames between ads. The type check stops a second placeholder from being
            // inserted if setData runs again on the same list.
            if(mFrames[nativePositions[i]] !is AdapterWithNative.NativeAdItem){
                mFrames.add(nativePositions[i], AdapterWithNative.NativeAdItem())
            }
        }

        // On the call from initFrameView the adapter is not attached yet, so positions reach it
        // later through setNative.
        if(mRecyclerViewFrame.adapter != null) {

            (mRecyclerViewFrame.adapter as AdapterWithNative).setNativePositions(nativePositions)
        }
    }

    private fun refreshNativeAds() {
        if (mFrames.size <= 0) return
        // Re-sends ads already loaded so the adapter rebinds them after returning from another
        // screen.
        if (mNativeAds?.size!! > 0) {
            setNative(mNativeAds!!)
        }
    }
    private fun destroyNativeAds() {
        // Ads are destroyed when the activity is destroyed, then the list is cleared so they are
        // not reused.
        if(mNativeAds?.isEmpty()!!) return

        for (nativeAd in mNativeAds!!) {
            nativeAd.destroy()
        }
        mNativeAds?.clear()
    }
    override fun onResume() {
        super.onResume()

        if (firstEntrance)
            firstEntrance = false
        else
            refreshNativeAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyNativeAds()
    }

}

/*
 * Shows the cropped image with a strip of filter previews and applies the chosen filter to a
 * second image layer whose opacity a seek bar controls. The preview list is built on a background
 * thread, and native ad placeholders are inserted into it every sixth slot. Because of those
 * placeholders, a tapped position has to be mapped back to its filter index. Ads load separately
 * and are attached through setNative, either once the loader finishes or once the adapter exists,
 * whichever comes later. The next button stores the final bitmap in MainActivity.mSaver and opens
 * ShareActivity.
 */
package com.evmevio.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.gpuimage.GPUImage
import com.evmevio.R
import com.evmevio.adapters.AdapterWithNative
import com.evmevio.adapters.FiltersAdapter
import com.evmevio.helpers.FiltersHelper

class ApplyFiltersActivity : AppCompatActivity() {
    lateinit var mRecyclerView:RecyclerView
    lateinit var mViewAdapter: RecyclerView.Adapter<*>
    lateinit var mViewManager: RecyclerView.LayoutManager
    /**
     * Filled by the ad loader callback. destroyNativeAds destroys these ads and empties the list
     * when the activity is destroyed.
     */
    var mNativeAds:MutableList<UnifiedNativeAd>? = null
    private var adLoader: AdLoader? = null
    private lateinit var adView: AdView
    /**
     * Stays null until a filter is picked. nextShare uses that null to choose between the filtered
     * bitmap and the plain cropped one.
     */
    private var mFiltered:Bitmap? = null
    /**
     * Opacity of the filtered layer. It is written by the seek bar listener and passed to
     * createAlphaBitmap when moving on to sharing.
     */
    private var mAlpha = 255
    private var mBitmap: Bitmap? = null
    /**
     * Shared by the back and next buttons, so a tap on either is ignored within 1500 ms of an
     * accepted tap on the other.
     */
    private var mLastClick:Long = 0
    lateinit var bitmapArray :ArrayList<Any>

    private var adsNumber:Int = 0
    private var numberOfAds:Int = 0
    /**
     * Lets onResume skip the ad refresh on the first resume, because initFilterView attaches the
     * ads on the first load.
     */
    private var firstEntrance = true
    private var albumFlag:Boolean = false

    private var nativeAfterXRows:Int = 3
    /**
     * Adapter indices of the ad placeholders, recomputed by setData. pickFilter uses it being
     * non-empty to decide whether positions need shifting.
     */
    private var nativePositions = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_filters)
        init()
    }

    private fun init(){
        // Assigned before anything else so that setNative and setData, which read
        // mRecyclerView.adapter, never touch an uninitialized lateinit.
        mRecyclerView = findViewById(R.id.filterRecyclerView)
        adMob()
        val text = findViewById<TextView>(R.id.applyText)
        text.typeface = MainActivity.mOswaldRegular
        val filter = findViewById<TextView>(R.id.filterText)
        filter.typeface = MainActivity.mOswaldBold
        returnDraw()
        nextShare()
        mBitmap = MainActivity.mSaver.croppedBitmap
        val imageView = findViewById<ImageView>(R.id.imageViewFilter)
        imageView.setImageBitmap(mBitmap!!)


        // The album flag is kept so that nextShare can forward it to ShareActivity.
        val album = intent.getBooleanExtra(getString(R.string.flag_my_album),false)
        if(album){
            albumFlag = true
            MainActivity.mSaver.myAlbumBitmaps()
        }

        val edited = findViewById<ImageView>(R.id.editedFilter)
        edited.setImageBitmap(MainActivity.mSaver.getForFilterB())
        initFilterView()
        val progressBar = findViewById<ProgressBar>(R.id.progress)
        progressBar.indeterminateDrawable.setColorFilter(resources.getColor(R.color.customBlue), PorterDuff.Mode.SRC_IN)
        initSeek()
    }

    private fun adMob(){
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        mNativeAds = ArrayList()
        adLoader = AdLoader.Builder(this, getString(R.string.adMob_native_stickers_dialog))
            .forUnifiedNativeAd {
                mNativeAds?.add(it)
                // Each ad is collected, but the adapter is updated only once the batch has stopped
                // loading. This avoids a rebind per ad.
                if (!adLoader!!.isLoading) {
                    setNative(mNativeAds!!)
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdOpened()
                }
            }).build()
        // Requests up to five native ads in one batch.
        adLoader?.loadAds(AdRequest.Builder().build(), 5)
    }

    private fun returnDraw(){
        val draw = findViewById<ImageView>(R.id.returnDraw)
        draw.setOnClickListener {
            // Debounce: the tap counts only if more than 1500 ms have passed since the last
            // accepted tap, and it then resets the timer.
            if(SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                finish()
            }
        }
    }

    private fun nextShare(){
        val share = findViewById<ImageView>(R.id.nextShare)
        share.setOnClickListener {

            if(SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                // If a filter was picked, the filtered bitmap is saved with the current opacity
                // baked in. Otherwise the unfiltered cropped bitmap is saved as it is.
                if(mFiltered != null) {
                    MainActivity.mSaver.setFilterBitmap(MainActivity.mSaver.createAlphaBitmap(mFiltered!!, mAlpha))
                }else{
                    MainActivity.mSaver.setFilterBitmap(mBitmap!!)
                }

                val nextShare = Intent(this@ApplyFiltersActivity, ShareActivity::class.java)
                if(albumFlag) {
                    nextShare.putExtra(getString(R.string.flag_from_my_album), true)
                }
                startActivity(nextShare)
            }
        }
    }

    private fun initFilterView(){
        // Building the preview bitmaps runs off the main thread. setData also runs here, before
        // the adapter exists, so the placeholders are already in bitmapArray when the adapter is
        // created.
        AsyncTask.execute {
            val filters = FiltersHelper.getArrayListOfFilters(this@ApplyFiltersActivity)
            bitmapArray = FiltersHelper.getArrayListOfBitmaps(
                filters,
                MainActivity.mSaver.getForFilter(), this@ApplyFiltersActivity
            )

            setData()

            // View work has to go back to the UI thread: hide the progress indicator, then create
            // the adapter over the list that now includes the ad placeholders.
            runOnUiThread {
                findViewById<ImageView>(R.id.progressHolder).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE

                mRecyclerView = findViewById<RecyclerView>(R.id.filterRecyclerView).apply {
                    val nativeAdSettings =
                        AdapterWithNative.NativeAdSettings()
                    nativeAdSettings.radius = resources.getBoolean(R.bool.nativeRVCtaRadius)
                    nativeAdSettings.stroke = resources.getBoolean(R.bool.nativeRVCtaStroke)
                    nativeAdSettings.ctaBgdColor = ContextCompat.getColor(this@ApplyFiltersActivity, R.color.nativeHomeCtaBgdColor)
                    nativeAdSettings.ctaTextColor = ContextCompat.getColor(this@ApplyFiltersActivity, R.color.nativeHomeCtaTextColor)
                    nativeAdSettings.titleColor = ContextCompat.getColor(this@ApplyFiltersActivity, R.color.nativeDialogCtaStrokeColor)
                    nativeAdSettings.bgdColor = ContextCompat.getColor(this@ApplyFiltersActivity, R.color.nativeDialogCtaBGColor)
                    nativeAdSettings.nativeContainerPaddingPercent = 0.01f


                    mViewAdapter = FiltersAdapter(
                        this@ApplyFiltersActivity,
                        bitmapArray,
                        object : FiltersAdapter.FilterAdapterListener {
                            override fun pickFilter(position: Int) {
                                // Each pick filters the original cropped bitmap, not the last
                                // result, so filters never stack.
                                val origBitmap = MainActivity.mSaver.croppedBitmap
                                val gpuImage =
                                    GPUImage(getApplicationContext())
                                gpuImage.setImage(origBitmap)
                                // Skip the native ad slots so the position maps back to the filter list
                                var positionFix = position
                                // With an ad after every five filters starting at index 3, ads sit
                                // at 3, 9, 15, 21 and so on. Example: position 10 lies between 9
                                // and 15, so one ad before 9 and one at 9 are subtracted, giving
                                // 10 - 2 = 8, which is the ninth filter. Positions below 3 need no
                                // shift.
                                if(nativePositions.size > 0) {
                                    if(position >= 3){
                                        if(position < 9){
                                            positionFix = position -1
                                        }else if(position < 15){
                                            positionFix = position - 2
                                        }else if(position < 21){
                                            positionFix = position - 3
                                        }else if(position < 27){
                                            positionFix = position - 4
                                        }else if(position < 34){
                                            positionFix = position - 5
                                        }else{
                                            positionFix = position - 6
                                        }
                                    }
                                    gpuImage.setFilter(filters[positionFix])
                                }else{
                                    gpuImage.setFilter(filters[positionFix])
                                }
                                // If GPUImage throws while rendering, the unfiltered original is
                                // shown and stored instead.
                                val filtered: Bitmap? = try {
                                    gpuImage.bitmapWithFilterApplied
                                } catch (n: Exception) {
                                    origBitmap
                                }
                                this@ApplyFiltersActivity.findViewById<ImageView>(R.id.imageViewFilterNew)
                                    .setImageBitmap(filtered)
                                mFiltered = filtered
                                // Setting the seek bar to its maximum fires onProgressChanged,
                                // which resets both the layer alpha and mAlpha for the new filter.
                                this@ApplyFiltersActivity.findViewById<SeekBar>(R.id.opacity).progress =
                                    this@ApplyFiltersActivity.findViewById<SeekBar>(R.id.opacity).max
                                // Releases the image held by this GPUImage instance once the
                                // result has been read.
                                gpuImage.deleteImage()
                            }
                        },
                        nativeAdSettings,
                        false
                    )
                    mViewManager =
                        LinearLayoutManager(this@ApplyFiltersActivity, LinearLayoutManager.HORIZONTAL, false)

                    setLayoutManager(mViewManager)
                    setAdapter(mViewAdapter)
                }
                // Covers ads that finished loading before the adapter existed, because the
                // loader's own setNative call skips a null adapter.
                setNative(mNativeAds!!)
            }
        }
    }

    private fun initSeek(){
        val opacity = findViewById<SeekBar>(R.id.opacity)


        opacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                findViewById<ImageView>(R.id.imageViewFilterNew).imageAlpha =
                    progress
                // The preview alpha and mAlpha both track the seek bar value, so the exported
                // bitmap matches what is shown.
                mAlpha = seekBar!!.progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Applies the final value again when the drag ends.
                findViewById<ImageView>(R.id.imageViewFilterNew).imageAlpha =
                    seekBar!!.progress
                mAlpha = seekBar.progress
            }
        })
    }

    /**
     * Does nothing when the list is empty or no adapter is attached yet. Otherwise it hands the
     * ads and their slot indices to the adapter, which is treated as an AdapterWithNative, and
     * redraws everything.
     */
    fun setNative(unifiedNativeAds:List<UnifiedNativeAd>) {

        numberOfAds = unifiedNativeAds.size
        if (unifiedNativeAds.size > 0) {
            if (mRecyclerView.adapter != null) {
                (mRecyclerView.adapter as AdapterWithNative).setNativeAds(unifiedNativeAds)
                (mRecyclerView.adapter as AdapterWithNative).setNativePositions(nativePositions)
                mRecyclerView.adapter!!.notifyDataSetChanged()
            }
        }
    }

    fun setData() {
        // Insert a native ad placeholder after every five filters, starting at nativeAfterXRows
        nativePositions.clear()

        // Slots are computed against the list size before any inserts. Example: 12 previews give
        // adsNumber = 2. i = 0 yields 3, i = 1 yields 5 + 3 + 1 = 9, and i = 2 yields 15, which is
        // not below 12 and is dropped. The result is slots 3 and 9.
        adsNumber = bitmapArray.size / 5
        var i = 0

        while (i < adsNumber + 1) {
            val offset = i * 5
            if ((offset + nativeAfterXRows + i) < bitmapArray.size) {
                nativePositions.add(offset + nativeAfterXRows + i)
            }
            i++
        }


        // Inserting in ascending order works because every index already accounts for the earlier
        // ads through the + i term. The type check stops a second run from adding a duplicate
        // placeholder where one already sits.
        for (i in 0 until nativePositions.size) {
            if (bitmapArray[nativePositions[i]] !is AdapterWithNative.NativeAdItem) {
                bitmapArray.add(nativePositions[i], AdapterWithNative.NativeAdItem())
            }
        }
        if(mRecyclerView.adapter != null) {
            (mRecyclerView.adapter as AdapterWithNative).setNativePositions(nativePositions)
        }
    }


    private fun refreshNativeAds(){

        // This only rebinds when the filter list has been built, has items and ads are loaded.
        if(::bitmapArray.isInitialized && bitmapArray.size > 0){
            if(mNativeAds!!.size > 0){
               setNative(mNativeAds!!)
            }
        }

    }

    private fun destroyNativeAds(){
        // Each loaded ad is destroyed and the list cleared, so the adapter is not left holding
        // them.
        if(mNativeAds!!.isEmpty()){
            return
        }
        for (ad in mNativeAds!!) {
            ad.destroy()
        }
        mNativeAds?.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyNativeAds()
    }
    override fun onResume() {
        super.onResume()

        // The first resume follows onCreate, where initFilterView already attaches the ads. Later
        // resumes rebind the loaded ads to the list.
        if (firstEntrance){
            firstEntrance = false
        }else{
            refreshNativeAds()
            Log.i("reklame", "refreshNativeAds se pozvao")
        }
        Log.i("reklame", "onResume se pozvao")
    }

}

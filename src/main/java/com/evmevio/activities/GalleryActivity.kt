package com.evmevio.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.core.content.ContextCompat
import com.example.gallerylibrary.model.GallerySetup
import com.example.gallerylibrary.model.GalleryStyle
import com.example.gallerylibrary.model.NativeAdSettings
import com.example.gallerylibrary.views.CustomGalleryView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.evmevio.R
import com.evmevio.helpers.Constants
import kotlinx.android.synthetic.main.activity_gallery_activity.*
import java.io.File

class GalleryActivity : Activity(), CustomGalleryView.CustomGallery {

    private var galleryMode: Int = 0
    val mNativeAds: MutableList<Any> = ArrayList()
    lateinit var adLoader: AdLoader

    /**
     * The onCreate method of the activity, which initializes the UI and gets arguments from an intent.
     *
     * @param savedInstanceState sets an overall context of the UI created by this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_activity)
        // A missing extra gives 0, which selects the general gallery mode.
        galleryMode = intent.getIntExtra(getString(R.string.flag_album), 0)
        loadingTextGallery.typeface = MainActivity.mOswaldBold
        galleryInitialization()
    }

    /**
     * The galleryInitialization method of setting up all possible variables in a gallery library.
     */
    private fun galleryInitialization() {
        val gallerySetup = GallerySetup()
        gallerySetup.spanSize = 4
        // Mode 10 browses files in the app's own Pictures folder, filtered by extension, with
        // deletion allowed and at most one selection. Any other value browses by MIME type without
        // deletion.
        if (galleryMode == Constants.MY_ALBUM_CONST) {
            gallerySetup.isDeleteEnabled = true
            gallerySetup.gallerySelectMode = 1
            gallerySetup.maxSelectedItems = 1
            val externalStorageDirectory = Environment.getExternalStorageDirectory()
            // Builds the external storage root, then "Pictures", then MainActivity.appName, joined
            // with the platform separator.
            val path = externalStorageDirectory.absolutePath + File.separator + "Pictures" +
                    File.separator + MainActivity.appName
            gallerySetup.path = path
            gallerySetup.galleryGetMethodType = 3
            gallerySetup.listOfExtension = arrayListOf(".png",".jpeg",".jpg")
        } else {
            gallerySetup.isDeleteEnabled = false
            gallerySetup.gallerySelectMode = 2
            gallerySetup.galleryGetMethodType = 0
            gallerySetup.listOfMimeTypes = arrayListOf("image/jpeg","image/png")
        }
        val galleryStyle = GalleryStyle()
        galleryStyle.colorGalleryHeader = ContextCompat.getColor(this, R.color.slider_full)
        galleryStyle.colorGalleryBackground = ContextCompat.getColor(
            this,
            R.color.colorBackgroundGallery
        )
        galleryStyle.colorGalleryFoldersBackground = ContextCompat.getColor(this, R.color.slider_full)
        galleryStyle.colorGallerySelectedFolder = ContextCompat.getColor(this, R.color.slider_empty)
        galleryStyle.colorGalleryNotSelectedFolder = ContextCompat.getColor(this, R.color.slider_full)
        // Throws if MainActivity has not loaded its font yet.
        galleryStyle.typeface = MainActivity.mOswaldBold!!
        val nativeAdSettings = NativeAdSettings()
        nativeAdSettings.isRadiusEnabled = resources.getBoolean(R.bool.nativeGalleryCtaRadius)
        nativeAdSettings.isStrokeEnabled = resources.getBoolean(R.bool.nativeGalleryCtaStroke)
        nativeAdSettings.bgdColor = ContextCompat.getColor(this,R.color.nativeGalleryBgdColor)
        nativeAdSettings.ctaBgdColor = ContextCompat.getColor(this,R.color.nativeGalleryCtaBgdColor)
        nativeAdSettings.ctaStrokeColor = ContextCompat.getColor(this,R.color.nativeGalleryCtaStrokeColor)
        nativeAdSettings.ctaTextColor = ContextCompat.getColor(this,R.color.nativeGalleryCtaTextColor)
        nativeAdSettings.titleColor = ContextCompat.getColor(this,R.color.nativeGalleryTitleColor)
        nativeAdSettings.isBigNative = true
        cvGallery.setup(this, gallerySetup,galleryStyle,nativeAdSettings)
        // Ads are loaded after setup so the gallery view is configured before setNative reaches
        // it.
        setNativeAdMob()
    }

    /**
     * The onRequestPermissionsResult method that passes the permission results to the gallery.
     *
     * @param requestCode  request code.
     * @param permissions  required permissions.
     * @param grantResults result of granting permissions.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray?
    ) {
        super.onRequestPermissionsResult(requestCode, permissions!!, grantResults!!)
        cvGallery.onRequestPermissionsResult(requestCode, grantResults, this)
    }


    /**
     * The onActivityResult method lets the gallery check its read permission again when returning from the permission request.
     *
     * @param requestCode is request code.
     * @param resultCode  is result code.
     * @param data        is data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Re-checks only for the gallery's own permission request code. Other results are ignored
        // here.
        if (requestCode == cvGallery.readPermissionCode){
            cvGallery.checkPermission(this)
        }
    }

    /**
     * The onPhotoClick method returns the path of the selected picture as a parameter and position of the picture in the gallery. Makes an intent
     * with the path in the extras, sets the result to the intent and the corresponding flag and finishes the activity.
     *
     * @param path            is the path to the picture.
     * @param indexOfElement  is index of element.
     */
    override fun onPhotoClick(path: String, indexOfElement: Int) {
        val returnIntent = Intent()
        // The caller reads the chosen picture under the "resultPath" key.
        returnIntent.putExtra("resultPath", path)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * The onSelectedPhotos method returns the path of the first selected picture.
     */
    override fun onSelectedPhotos(selectedPhotosPaths: List<Any>) {
        val returnIntent = Intent()
        // Expects at least one path. Only the first is returned, under the same key as
        // onPhotoClick.
        returnIntent.putExtra("resultPath", selectedPhotosPaths[0].toString())
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * The onPermissionDenied method notifies that needed permissions were denied.
     */
    override fun onPermissionDenied() {

    }

    /**
     * The onPause method lets the gallery know that the activity is paused.
     */
    override fun onPause() {
        super.onPause()

        cvGallery.onActivityPaused()
    }

    /**
     * The onResume method finishes the activity when the read permission is missing.
     */
    override fun onResume() {
        // Without read permission, the activity finishes with result code 4 and an empty intent,
        // so the caller can tell this apart from RESULT_OK.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        ) {
            setResult(4, Intent())
            finish()
        }
        super.onResume()
    }

    private fun loadNativeAd(){
        adLoader = AdLoader.Builder(this, getString(R.string.adMob_native_home_activity))
            .forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
                    mNativeAds.add(ad)
                    // This listener runs once per loaded ad. Only when the loader has finished the
                    // whole batch is the collected list handed to the gallery and the loading
                    // views swapped for it.
                    if (!adLoader.isLoading) {
                        cvGallery.setNative(mNativeAds)
                        loadingTextGallery.visibility = View.INVISIBLE
                        cvGallery.visibility = View.VISIBLE
                        loadingGallery1.visibility = View.INVISIBLE
                        loadingGallery2.visibility = View.INVISIBLE
                        cvGallery.postInvalidate()
                    }
                }
            }).withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    // When offline, the gallery is shown at once, whether or not the batch has
                    // finished.
                    if (!isNetworkConnected(this@GalleryActivity)) {
                        loadingTextGallery.visibility = View.INVISIBLE
                        loadingGallery1.visibility = View.INVISIBLE
                        loadingGallery2.visibility = View.INVISIBLE
                        cvGallery.visibility = View.VISIBLE
                        cvGallery.postInvalidate()
                    }
                    // A failure can also end the batch. The gallery then gets whatever ads arrived
                    // so far, which may be an empty list.
                    if (!adLoader.isLoading) {
                        cvGallery.setNative(mNativeAds)
                        loadingTextGallery.visibility = View.INVISIBLE
                        loadingGallery1.visibility = View.INVISIBLE
                        loadingGallery2.visibility = View.INVISIBLE
                        cvGallery.visibility = View.VISIBLE
                        cvGallery.postInvalidate()
                    }
                }
            }).build()


        if (isNetworkConnected(this)) {
            // Asks for up to five native ads in one batch.
            adLoader.loadAds(AdRequest.Builder().build(),5)
        }
        else {
            // No network means no ad request, so setNative is never called and the gallery appears
            // without ads.
            loadingTextGallery.visibility = View.INVISIBLE
            loadingGallery1.visibility = View.INVISIBLE
            loadingGallery2.visibility = View.INVISIBLE
            cvGallery.visibility = View.VISIBLE
        }
    }

    private fun isNetworkConnected(ctx: Context): Boolean {
        val connectionManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any active network counts as connected, even one without working internet access.
        return connectionManager.activeNetworkInfo != null
    }

    private fun setNativeAdMob() {
        // Ads are requested only once read permission is already granted. Otherwise the activity
        // is finished in onResume.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
        ) {
            loadNativeAd()
        }
    }

    private fun destroyNativeAds() {
        if (mNativeAds.isEmpty()) {
            return
        }
        // The list is typed Any, so only UnifiedNativeAd entries are destroyed before the list is
        // cleared.
        for (nativeAd in mNativeAds) {
            if (nativeAd is UnifiedNativeAd) {
                nativeAd.destroy()
            }
        }
        mNativeAds.clear()
    }

    override fun onDestroy() {
        // Ads are released before the activity itself is torn down.
        destroyNativeAds()
        super.onDestroy()
    }
}

/*
 * Serves as the home screen. On creation it loads typefaces into shared companion fields, requests
 * a banner ad, and shows a start interstitial unless the launching intent turns it off. It also
 * wires the more-apps link, the camera, gallery and album buttons, and the privacy-policy link.
 * All these taps share one 1500 ms debounce timestamp. Each media button runs a permission check.
 * That check either opens the target at once or goes through explanation dialogs, runtime requests
 * and onRequestPermissionsResult, and a Settings round-trip comes back through onActivityResult.
 * Picked or captured images are then routed by path to the crop screen, or through the shared
 * BitmapSaver to the filter screen. When refreshNativeAd is called, a native ad is loaded into
 * nativeContainer through populateNativeAd and prepareNativeAdView.
 */
package com.evmevio.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.evmevio.R
import com.evmevio.custom.AutoResizeTextView
import com.evmevio.helpers.BitmapSaver
import com.evmevio.helpers.Constants
import com.evmevio.helpers.LoadingScreen
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {

    /**
     * These fields belong to the companion object, so they are shared by the whole process rather
     * than owned by one activity instance. The typefaces and appName stay null until initFonts has
     * run, and every later onCreate replaces them with freshly loaded objects. mSaver is a single
     * BitmapSaver instance; the gallery and album result branches below store the chosen image in
     * it.
     */
    companion object {
        var mOswaldMedium : Typeface? = null
        var mOswaldBold : Typeface? = null
        var mOswaldRegular : Typeface? = null
        var mAmatic : Typeface? = null
        var mCinzel : Typeface? = null
        var mIndieFlower : Typeface? = null
        var mLobster : Typeface? = null
        var mMontserrat : Typeface? = null
        var mOpenSans : Typeface? = null
        var mPlayfair : Typeface? = null
        var mRoboto : Typeface? = null
        var appName : String? = null
        val mSaver = BitmapSaver()
        const val TAG = "exceptionnew"
    }
    /**
     * Holds the time of the last accepted tap on any of the five click handlers, taken from
     * elapsedRealtime, which keeps counting through sleep and ignores wall-clock changes. A tap is
     * ignored unless more than 1500 ms have passed since then. Example: a camera tap accepted at
     * 10000 ms makes a gallery tap at 11000 ms do nothing, while one at 11600 ms goes through.
     */
    private var mLastClick : Long = 0
    private lateinit var mAdView: AdView
    private lateinit var mLoadingScreen: LoadingScreen
    /**
     * Holds the absolute path of the image in hand. createImagePath sets it before the camera
     * launches, and the gallery and album results overwrite it. The AFTER_CAMERA branch reads it
     * because the camera returns no path of its own.
     */
    private var currentPhotoPath: String? = null
    /**
     * Filled by reopen from the same flag_exit extra as shouldShowAd, with the same default of
     * true.
     */
    private var shouldShow = true
    /**
     * Set from the flag_exit extra in init before adMob reads it. When the extra is absent it
     * defaults to true, so the start interstitial shows unless the caller passes false.
     */
    private var shouldShowAd = true
    /**
     * Keeps the last dialog built by the two both-permissions dialog methods, which use the
     * framework AlertDialog. The single-permission dialogs use the appcompat builder and are not
     * stored.
     */
    private var dialog : AlertDialog? = null

    /**
     * The layout must be set before init, because every step of init looks up views with
     * findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        init()
    }
    /*
    ========================================================
    Function fetching fonts
    ========================================================
    */
    private fun initFonts() {
        // Each call reads a font file from the APK assets and replaces the shared companion field.
        // Because this runs on every onCreate, a recreated activity loads the fonts again.
        mOswaldBold = Typeface.createFromAsset(
            assets,
            "Oswald-Bold.ttf"
        )
        mOswaldMedium = Typeface.createFromAsset(
            assets,
            "Oswald-Medium.ttf"
        )
        mOswaldRegular = Typeface.createFromAsset(
            assets,
            "Oswald-Regular.ttf"
        )
        mAmatic = Typeface.createFromAsset(
            assets,
            "AmaticSC-Regular.ttf"
        )
        mCinzel = Typeface.createFromAsset(
            assets,
            "Cinzel-Regular.ttf"
        )
        mIndieFlower = Typeface.createFromAsset(
            assets,
            "IndieFlower-Regular.ttf"
        )
        mMontserrat = Typeface.createFromAsset(
            assets,
            "Montserrat-Medium.ttf"
        )
        mOpenSans = Typeface.createFromAsset(
            assets,
            "OpenSans-SemiBold.ttf"
        )
        mPlayfair = Typeface.createFromAsset(
            assets,
            "PlayfairDisplay-Regular.ttf"
        )
        mRoboto = Typeface.createFromAsset(
            assets,
            "Roboto-Regular.ttf"
        )
        mLobster = Typeface.createFromAsset(
            assets,
            "Lobster-Regular.ttf"
        )
        // The app name is cached next to the fonts so it can be read through the companion without
        // a Context.
        appName = resources.getString(R.string.app_name)
    }

    private fun init(){
        // The order matters: shouldShowAd has to be read before adMob, which checks it. The click
        // handlers are attached only after the content view from onCreate exists.
        MobileAds.initialize(this)
        // Example: an intent carrying flag_exit=false skips the start interstitial; a launch
        // without the extra gets true and shows it.
        shouldShowAd = intent.getBooleanExtra(getString(R.string.flag_exit),true)
        adMob()
        reopen()
        initFonts()
        moreApps()
        cameraBtn()
        galleryBtn()
        myAlbumBtn()
        setPrivacyPolicyText()
    }
    /*
    ========================================================
    Function initializing Admob
    ========================================================
    */
    private fun adMob(){
        // LoadingScreen is created even when no interstitial is wanted, so the lateinit field is
        // always set once adMob returns.
        mLoadingScreen = LoadingScreen()
        if (shouldShowAd)
            mLoadingScreen.initStartInterstitial(this)
        // The banner is requested on every creation, whatever the interstitial flag says.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }
    /*
    ========================================================
    Function fetching intent extras
    ========================================================
    */
    private fun reopen(){
        shouldShow = intent.getBooleanExtra(getString(R.string.flag_exit),true)
    }
    /*
    ========================================================
    Function open more apps
    ========================================================
    */
    private fun moreApps(){
        // Opens the more_apps_url resource in whatever app handles ACTION_VIEW for it.
        findViewById<ImageView>(R.id.moreApps).setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                val link = getString(R.string.more_apps_url)
                // An empty URL resource turns the button into a silent no-op.
                if(link.isNotEmpty()){
                    // A failure to start the viewer, such as when no app can handle the URI, is
                    // swallowed without telling the user.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    }
                    catch (ignored : Exception){}
                }
            }
        }
    }
    /*
    ========================================================
    Function handling on click listener on camera
    ========================================================
    */
    private fun cameraBtn(){
        // The camera opens directly only when checkPermissionCamera finds both storage-write and
        // camera permission already granted; otherwise the permission flow decides what comes
        // next.
        findViewById<ImageView>(R.id.camera).setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                // opens camera
                checkPermissionCamera()
            }

        }
    }
    /*
    ========================================================
    Function opening camera
    ========================================================
    */
    private fun openCamera(){
        // Builds a capture intent that makes the camera app write straight into a new file. That
        // file is exposed through a FileProvider content URI whose authority is the package name
        // plus ".provider". If no provider matches that authority, getUriForFile throws, and the
        // outer catch below only logs it.
        try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // If no installed app handles ACTION_IMAGE_CAPTURE, the method returns without
            // launching anything or telling the user.
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                var photoFile: File? = null
                try {
                    // Any failure to create the file is swallowed here. photoFile then stays null
                    // and nothing is launched.
                    photoFile = createImagePath()
                } catch (e : Exception){}
                // check if image file has been created
                if (photoFile != null) {
                    val uri = photoFile.let {
                        FileProvider.getUriForFile(
                            this,
                            packageName + ".provider",
                            it
                        )
                    }
                    // From Lollipop on, the framework copies EXTRA_OUTPUT into the intent's
                    // clipData for capture intents, so the write-grant flag alone reaches the URI.
                    // On older releases the clipData is set by hand so the flag has a URI to apply
                    // to.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    } else {
                        takePictureIntent.clipData = ClipData.newUri(contentResolver,"what",uri)
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                    // Because EXTRA_OUTPUT is set, the camera saves the full image to the file and
                    // returns no path. That is why the AFTER_CAMERA result reads currentPhotoPath.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    startActivityForResult(
                        takePictureIntent,
                        Constants.AFTER_CAMERA
                    )
                }
            }
        } catch (e : Exception){
            // Errors from resolving the activity, building the URI or launching are only logged
            // under TAG; the user sees no message.
            Log.d(TAG, e.toString())
        }
    }
    /*
    ========================================================
    Function creating image path
    ========================================================
    */
    @Throws(IOException::class)
    @SuppressLint("SimpleDateFormat")
    private fun createImagePath(): File {
        // The name is built as "JPEG_" plus a timestamp to the second plus "_", then a random part
        // that createTempFile inserts, then ".jpg". The random part keeps two captures in the same
        // second from colliding. createTempFile also creates the empty file on disk.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // getExternalFilesDir returns null when external storage is unavailable. The !! turns that
        // into a NullPointerException, which the inner catch in openCamera swallows.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir).apply {
            // Save the file path for the crop screen
            currentPhotoPath = absolutePath
        }
    }
    /*
    ========================================================
    Function handling on click listener on gallery
    ========================================================
    */
    private fun galleryBtn(){
        // The gallery opens only through checkPermissionGallery, which first makes sure
        // storage-write permission is granted.
        findViewById<ImageView>(R.id.gallery).setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                // opens gallery
                checkPermissionGallery()
            }
        }
    }
    /*
    ========================================================
    Function opening gallery
    ========================================================
    */
    private fun openGallery(){
        // Starts GalleryActivity with no extras. The AFTER_GALLERY branch of onActivityResult
        // expects a "resultPath" string extra in the returned data.
        val mGalleryIntent = Intent(this, GalleryActivity::class.java)
        startActivityForResult(mGalleryIntent, Constants.AFTER_GALLERY, null)
    }
    /*
    ========================================================
    Function handling on click listener on my album
    ========================================================
    */
    private fun myAlbumBtn(){
        findViewById<ImageView>(R.id.myAlbum).setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                // opens my album
                checkPermissionMyAlbum()
            }
        }
    }
    /*
    ========================================================
    Function opening my album
    ========================================================
    */
    private fun openMyAlbum(){
        // Starts the same GalleryActivity with the flag_album extra set to MY_ALBUM_CONST. The
        // separate request code AFTER_MY_ALBUM sends the result to the filter screen instead of
        // the crop screen.
        val mGalleryIntent = Intent(this, GalleryActivity::class.java).apply{
            putExtra(getString(R.string.flag_album), Constants.MY_ALBUM_CONST)
        }
        startActivityForResult(mGalleryIntent, Constants.AFTER_MY_ALBUM, null)
    }
    /*
    ========================================================
    Function handling privacy policy function
    ========================================================
    */
    private fun setPrivacyPolicyText(){
        // Assigning paintFlags, rather than OR-ing into it, leaves the underline as the only paint
        // flag on this view.
        findViewById<TextView>(R.id.privacyPolicy).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.privacyPolicy).setTextColor(resources.getColor(R.color.customBlue))
        findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                // Follows the same pattern as the more-apps link: an empty URL does nothing, and a
                // failure to start a viewer is swallowed.
                val link = getString(R.string.privacy_policy_url)
                if(link.isNotEmpty()){
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    }
                    catch (ignored : Exception){}
                }
            }
        }
    }
    /*
    ========================================================
    Function checking the permission for camera
    ========================================================
    */
    private fun checkPermissionCamera() {
        // This first branch runs only when neither storage-write nor camera is granted; if just
        // one is missing, one of the later branches handles it. Inside it, two rationale flags
        // pick the path. Both true shows the explanation dialog. Both false sends the request
        // directly, which covers a first request and "don't ask again". A mix of the two shows the
        // explanation dialog as well.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) && ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
            ) {
                showPermissionExplanationForBoth()
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
            ) {
                // The permissions are requested in the order write, then camera. The
                // CAMERA_READ_WRITE branch of onRequestPermissionsResult relies on that order when
                // it reads grantResults[0] and grantResults[1].
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ), Constants.CAMERA_READ_WRITE
                )
            } else {
                // Reached when exactly one of the two permissions may show a rationale.
                showPermissionExplanationForBoth()
            }
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Camera is missing but storage-write is granted. With a rationale allowed, the user
            // gets an explanation first; otherwise camera alone is requested under
            // CAMERA_PERMISSION.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
            ) {
                showPermissionExplainDialogCamera()
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.CAMERA
                    ), Constants.CAMERA_PERMISSION
                )
            }
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
                // ask the permission, if we haven't yet
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // checkPermissionCameraWrite repeats the write check. Since write is known to
                    // be denied with a rationale allowed, it ends in
                    // showPermissionExplainDialogCameraWrite. Example: camera granted, storage
                    // denied once, camera tapped, this line runs, and the write explanation dialog
                    // appears.
                    checkPermissionCameraWrite()
                }
                else{
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), Constants.CAMERA_WRITE
                    )
                }
        } else {
            // If permission is already granted, take a picture
            openCamera()
        }
    }
    /*
    ========================================================
    Function showing permission dialog for both camera
    and read storage
    ========================================================
    */
    private fun showPermissionExplanationForBoth() {
        // Explains why both permissions are needed. "Yes" repeats the combined request with
        // CAMERA_READ_WRITE, so the answer comes back through the same result branch. "No" has an
        // empty listener and just closes the dialog.
        val builder1 = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        builder1.setTitle(resources.getString(R.string.permission_denied))
        builder1.setMessage(resources.getString(R.string.permission_read_external_storage_and_camera))
        builder1.setPositiveButton(
            resources.getString(R.string.yes)
        ) { _, _ ->
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), Constants.CAMERA_READ_WRITE
            )
        }

        builder1.setNegativeButton(
            resources.getString(R.string.no)
        ) { dialog, _ ->
        }
        // show() both builds and displays the dialog; the returned instance is kept in the dialog
        // field.
        dialog = builder1.show()
    }
    /*
    ========================================================
    Function showing permission dialog for both camera
    and read storage if it has been denied two times
    ========================================================
    */
    private fun showPermissionExplanationDialogForBothDenied(){
        // Shown from the CAMERA_READ_WRITE result when neither permission may show a rationale any
        // more, where the system would refuse a new request without asking. The only button opens
        // this app's details page in system Settings through a package: URI.
        val builder1 = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        builder1.setTitle(resources.getString(R.string.permission_denied))
        builder1.setMessage(resources.getString(R.string.permission_read_external_storage_and_camera_denied))
        builder1.setPositiveButton(
            resources.getString(R.string.goToSettings)
        ) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, Constants.CAMERA_READ_WRITE)
        }
        dialog = builder1.show()
    }
    /*
    ========================================================
    Function showing permission dialog for camera
    ========================================================
    */
    private fun showPermissionExplainDialogCamera() {
        // The fully qualified appcompat builder sets it apart from the framework AlertDialog that
        // is imported. The dialog is shown but not stored.
        val builder1 = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)

        builder1.setTitle(R.string.permissionDenied)
        builder1.setMessage(R.string.permission_camera)
        builder1.setPositiveButton(
            R.string.yes
        ) { dialog, _ ->
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.CAMERA
                ), Constants.CAMERA_PERMISSION
            )
        }
        builder1.setNegativeButton(
            R.string.no
        ) { dialog, _ ->
        }
        builder1.show()
    }
    /*
    ========================================================
    Function showing permission dialog for camera if it has
    been denied two times
    ========================================================
    */
    private fun showPermissionExplanationDialogCameraDenied() {
        // Camera counterpart of the Settings dialog. Its request code CAMERA_PERMISSION_DENIED
        // makes onActivityResult open the camera if Settings returns RESULT_OK.
        val builder1 = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)

        builder1.setTitle(R.string.permissionDenied)
        builder1.setMessage(R.string.permission_camera_denied)
        builder1.setPositiveButton(
            getString(R.string.goToSettings)
        ) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, Constants.CAMERA_PERMISSION_DENIED)
        }
        builder1.show()
    }
    /*
    ========================================================
    Function checking the permission for gallery
    ========================================================
    */
    private fun checkPermissionGallery(){
        // Only storage-write permission is checked here. If it is missing and a rationale is
        // allowed, an explanation is shown; otherwise the request is sent directly. After "don't
        // ask again", the system answers that request at once with a denial, and the result
        // handler then offers Settings.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionExplainDialogGallery()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.GALLERY_PERMISSION)
            }
        }
        else{
            openGallery()
        }
    }
    /*
    ========================================================
    Function checking the permission for camera and write
    to storage
    ========================================================
    */
    private fun checkPermissionCameraWrite(){
        // This is called only from checkPermissionCamera, once storage-write is found to be
        // missing. Its own else branch, which opens the camera, runs only if the permission was
        // granted in between.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionExplainDialogCameraWrite()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.CAMERA_WRITE)
            }
        }
        else{
            openCamera()
        }
    }
    /*
    ========================================================
    Function showing permission dialog for gallery
    ========================================================
    */
    private fun showPermissionExplainDialogGallery(){
        // "Yes" repeats the storage request under GALLERY_PERMISSION, which sends the answer back
        // to the gallery branch of onRequestPermissionsResult.
        val builder1 = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)

        builder1.setTitle(R.string.permissionDenied)
        builder1.setMessage(R.string.permission_read_external_storage)
        builder1.setPositiveButton(
            R.string.yes
        ) { dialog, which ->
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.GALLERY_PERMISSION)
        }
        builder1.setNegativeButton(
            R.string.no
        ) { dialog, which ->
        }
        builder1.show()
    }
    /*
    ========================================================
    Function showing permission dialog for camera write storage
    ========================================================
    */
    private fun showPermissionExplainDialogCameraWrite(){
        // Uses the same message as the gallery dialog, but the request code CAMERA_WRITE makes a
        // later grant open the camera instead of the gallery.
        val builder1 = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)

        builder1.setTitle(R.string.permissionDenied)
        builder1.setMessage(R.string.permission_read_external_storage)
        builder1.setPositiveButton(
            R.string.yes
        ) { dialog, which ->
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.CAMERA_WRITE)
        }
        builder1.setNegativeButton(
            R.string.no
        ) { dialog, which ->
        }
        builder1.show()
    }
    /*
    ========================================================
    Function showing permission dialog for gallery if it has
    been denied two times
    ========================================================
    */
    private fun showPermissionExplainDialogGalleryDenied(){
        // Opens app settings under GALLERY_PERMISSION_DENIED; on a RESULT_OK return,
        // onActivityResult opens the gallery.
        val builder1 = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)

        builder1.setTitle(R.string.permissionDenied)
        builder1.setMessage(R.string.permission_read_external_storage_denied)
        builder1.setPositiveButton(
            R.string.goToSettings
        ) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, Constants.GALLERY_PERMISSION_DENIED)
        }
        builder1.show()
    }
    /*
    ========================================================
    Function showing permission dialog for camera write
    storage if it has been denied two times
    ========================================================
    */
    private fun showPermissionExplainDialogCameraWriteDenied(){
        // Opens app settings under CAMERA_WRITE_DENIED; on a RESULT_OK return, onActivityResult
        // opens the camera.
        val builder1 = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)

        builder1.setTitle(R.string.permissionDenied)
        builder1.setMessage(R.string.permission_read_external_storage_denied)
        builder1.setPositiveButton(
            R.string.goToSettings
        ) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, Constants.CAMERA_WRITE_DENIED)
        }
        builder1.show()
    }
    /*
    ========================================================
    Function checking the permission for my album
    ========================================================
    */
    private fun checkPermissionMyAlbum(){
        // Works like checkPermissionGallery but uses MY_ALBUM_PERMISSION, so a grant leads to
        // openMyAlbum.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionExplainDialogMyAlbum()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.MY_ALBUM_PERMISSION)
            }
        }
        else{
            openMyAlbum()
        }
    }
    /*
    ========================================================
    Function showing permission dialog for my album
    ========================================================
    */
    private fun showPermissionExplainDialogMyAlbum(){
        // "Yes" requests storage-write again under MY_ALBUM_PERMISSION.
        val builder1 = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)

        builder1.setTitle(R.string.permissionDenied)
        builder1.setMessage(R.string.permission_read_external_storage)
        builder1.setPositiveButton(
            R.string.yes
        ) { dialog, which ->
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.MY_ALBUM_PERMISSION)
        }
        builder1.setNegativeButton(
            R.string.no
        ) { _, _ ->
        }
        builder1.show()
    }
    /*
    ========================================================
    Function showing permission dialog for my album if it has
    been denied two times
    ========================================================
    */
    private fun showPermissionExplainDialogMyAlbumDenied(){
        // Opens app settings under MY_ALBUM_PERMISSION_DENIED; on a RESULT_OK return,
        // onActivityResult opens the album.
        val builder1 = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)

        builder1.setTitle(R.string.permissionDenied)
        builder1.setMessage(R.string.permission_read_external_storage_denied)
        builder1.setPositiveButton(
            R.string.goToSettings
        ) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, Constants.MY_ALBUM_PERMISSION_DENIED)
        }
        builder1.show()
    }
    /*
    ========================================================
    Function handling results of permissions results
    ========================================================
    */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each branch has three outcomes. A grant opens the target. A denial where no rationale
        // may be shown, which follows "don't ask again", brings up the Settings dialog. A denial
        // that still allows a rationale brings back the explanation dialog, which can request
        // again. An empty grantResults, as when the request is interrupted, counts as not granted.
        // Request codes not listed here are ignored.
        when (requestCode) {
            Constants.CAMERA_PERMISSION->{
                // Example: camera was requested alone and the user denied it without ticking
                // "don't ask again". The rationale is then true, so the else branch shows the
                // explanation again.
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openCamera()
                }
                else if(!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)){
                    showPermissionExplanationDialogCameraDenied()
                }
                else{
                    showPermissionExplainDialogCamera()
                }
            }
            Constants.CAMERA_WRITE->{
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openCamera()
                }
                else if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    showPermissionExplainDialogCameraWriteDenied()
                }
                else{
                    showPermissionExplainDialogCameraWrite()
                }
            }
            Constants.GALLERY_PERMISSION->{
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openGallery()
                }
                else if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    showPermissionExplainDialogGalleryDenied()
                }
                else{
                    showPermissionExplainDialogGallery()
                }
            }
            Constants.CAMERA_READ_WRITE->{
                // The combined request lists write first and camera second, so both entries must
                // be granted. If only camera is granted, control falls to the rationale checks
                // below.
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    openCamera()
                }
                else if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)){

                    showPermissionExplanationDialogForBothDenied()
                }
                else{
                    showPermissionExplanationForBoth()
                }
            }
            Constants.MY_ALBUM_PERMISSION->{
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openMyAlbum()
                }
                else if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    showPermissionExplainDialogMyAlbumDenied()
                }
                else{
                    showPermissionExplainDialogMyAlbum()
                }
            }
        }
    }
    /*
    ========================================================
    Function handling results from activities e.g. settings,
    camera, gallery and my album
    ========================================================
    */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The four *_DENIED codes come back from the app-details Settings screen and retry the
        // blocked action only on RESULT_OK. The AFTER_* codes come back from the camera app and
        // GalleryActivity.
        when(requestCode){
            Constants.CAMERA_PERMISSION_DENIED->{
                if(resultCode == Activity.RESULT_OK){
                    openCamera()
                }
            }
            Constants.GALLERY_PERMISSION_DENIED->{
                if(resultCode == Activity.RESULT_OK){
                    openGallery()
                }
            }
            Constants.CAMERA_WRITE_DENIED->{
                if(resultCode == Activity.RESULT_OK){
                    openCamera()
                }
            }
            Constants.MY_ALBUM_PERMISSION_DENIED->{
                if(resultCode == Activity.RESULT_OK){
                    openMyAlbum()
                }
            }
            // The camera result carries no path, so the path saved by createImagePath is passed to
            // the crop screen under flag_crop.
            Constants.AFTER_CAMERA->{
                if(resultCode == Activity.RESULT_OK){
                    // opens crop and rotate activity (sending path of image to another activity)
                    val mCropIntent = Intent(this, CropAndRotateActivity::class.java).apply{
                        putExtra(getString(R.string.flag_crop), currentPhotoPath)
                    }
                    startActivity(mCropIntent)
                }
            }
            Constants.AFTER_GALLERY->{
                if(resultCode == Activity.RESULT_OK){
                    // GalleryActivity returns the chosen file path in "resultPath". Without data
                    // or without that extra, nothing happens.
                    val fileName = data?.getStringExtra("resultPath")
                    if(fileName != null) {
                        currentPhotoPath = fileName
                        //sets album bitmap for later use
                        mSaver.setAlbumBitmap(fileName)
                        val mCropIntent = Intent(
                            this, CropAndRotateActivity::class.java
                        ).apply {
                            putExtra(getString(R.string.flag_crop), currentPhotoPath)
                        }
                        startActivity(mCropIntent)
                    }
                }
            }
            // my album
            Constants.AFTER_MY_ALBUM->{
                if(resultCode == Activity.RESULT_OK){
                    val fileName = data?.getStringExtra("resultPath")
                    if(fileName != null) {
                        currentPhotoPath = fileName
                        //sets album bitmap for later use
                        if (!mSaver.setAlbumBitmap(fileName)) {
                            Toast.makeText(this, getString(R.string.image_not_loaded), Toast.LENGTH_SHORT).show()
                            return
                        }
                        // No path extra is sent. The image reaches the filter screen only through
                        // the state stored in the shared mSaver just above, plus the flag_my_album
                        // marker.
                        val mFilterIntent = Intent(
                            this, ApplyFiltersActivity::class.java
                        ).apply {
                            putExtra(getString(R.string.flag_my_album), true)
                        }
                        startActivity(mFilterIntent)
                    }
                }

            }
        }

    }
    /*
    ========================================================
    Function fetching native ad
    ========================================================
    */
    fun refreshNativeAd() {
        // Builds a loader for the native ad unit whose id is stored in resources. Each call
        // requests one new ad; on success it is handed to populateNativeAd, and the listener
        // switches between the ad container and the logo.
        val builder = AdLoader.Builder(
            this,
            getString(R.string.adMob_native_home_activity)
        )
        builder.forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->
            populateNativeAd(unifiedNativeAd)
        }
        //handles and shows native ad
        val adLoader = builder.withAdListener(object : AdListener() {
            // INVISIBLE hides the container but keeps its space in the layout, and the logo takes
            // its place.
            override fun onAdFailedToLoad(errorCode: Int) {
                val adContainer: RelativeLayout = findViewById(R.id.nativeContainer)
                adContainer.visibility = View.INVISIBLE
                val logoImage: ImageView = findViewById(R.id.logo)
                logoImage.visibility = View.VISIBLE
            }

            // The container and logo visibility are switched back here, so a later successful
            // refresh undoes an earlier failure.
            override fun onAdLoaded() {
                super.onAdLoaded()
                val adContainer: RelativeLayout = findViewById(R.id.nativeContainer)
                adContainer.visibility = View.VISIBLE
                val logoImage: ImageView = findViewById(R.id.logo)
                logoImage.visibility = View.INVISIBLE
            }
        }).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }
    @SuppressLint("InflateParams")
    private fun populateNativeAd(unifiedNativeAd: UnifiedNativeAd) {
        // Clearing the container first means repeated refreshes replace the previous ad view
        // instead of stacking views.
        val adContainer = findViewById<RelativeLayout>(R.id.nativeContainer)
        adContainer.removeAllViews()
        // The layout is inflated with a null parent, so layout params on the XML root are dropped.
        // addView below then gives the view the container's default params.
        val inflater = applicationContext.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        adContainer.visibility = View.VISIBLE
        // get background for button of native ads style
        val adView = inflater
            .inflate(R.layout.native_ad_item, null) as UnifiedNativeAdView
        // The ad is attached here and again at the end of prepareNativeAdView, after the headline,
        // call-to-action and media views have been registered.
        adView.setNativeAd(unifiedNativeAd)
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // cornerRadii takes eight values, an x and y radius for each of the four corners. Example:
        // 5 dp at density 2.0 gives 10 px for every corner.
        if (resources.getBoolean(R.bool.nativeHomeCtaRadius)) {
            val cornerRadius = getPx(5).toFloat()
            shape.cornerRadii =
                floatArrayOf(
                    cornerRadius,
                    cornerRadius,
                    cornerRadius,
                    cornerRadius,
                    cornerRadius,
                    cornerRadius,
                    cornerRadius,
                    cornerRadius
                )
        }
        shape.setColor(
            ContextCompat.getColor(this, R.color.nativeHomeCtaBgdColor)
        )
        // The stroke width also comes from getPx(5), so at density 3.0 the border is 15 px wide.
        if (resources.getBoolean(R.bool.nativeHomeCtaStroke)) {
            val strokeWidth = getPx(5)
            shape.setStroke(
                strokeWidth,
                ContextCompat.getColor(this, R.color.nativeHomeCtaStrokeColor)
            )
        }
        adView.findViewById<AutoResizeTextView>(R.id.nativeCTA).background =
            shape
        adView.findViewById<AutoResizeTextView>(R.id.nativeCTA).setTextColor(
            ContextCompat.getColor(this, R.color.nativeHomeCtaTextColor)
        )
        adView.findViewById<AutoResizeTextView>(R.id.nativeTitle).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.nativeHomeTitleColor
            )
        )
        adView.setBackgroundColor(
            ContextCompat.getColor(this, R.color.nativeHomeBgdColor)
        )
        val mediaContainer =
            adView.findViewById<RelativeLayout>(R.id.mediaContainer)
        val nativeTitle =
            adView.findViewById<AutoResizeTextView>(R.id.nativeTitle)
        val nativeCTA =
            adView.findViewById<AutoResizeTextView>(R.id.nativeCTA)
        val nativeAdLabelContainer =
            adView.findViewById<RelativeLayout>(R.id.nativeAdLabelContainer)

        // null is passed for the icon, so no iconView is registered and only the headline,
        // call-to-action and media are bound.
        prepareNativeAdView(
            unifiedNativeAd,
            adView,
            null,
            mediaContainer,
            nativeTitle,
            nativeCTA,
            nativeAdLabelContainer
        )
        adContainer.addView(adView)
    }
    /*
    ========================================================
    Function preparing native ad
    ========================================================
    */
    private fun prepareNativeAdView(
        unifiedNativeAd: UnifiedNativeAd?,
        adView: View,
        ivIcon: ImageView?,
        mediaContainer: RelativeLayout?,
        tvTitle: TextView?,
        btnCTA: TextView?,
        nativeAdLabelContainer : RelativeLayout
    ) {
        // The text is filled before any checks, so the title and button show content even when the
        // view registration below is skipped.
        tvTitle?.text = unifiedNativeAd?.headline
        btnCTA?.text = unifiedNativeAd?.callToAction
        // Builds the ad label: 12sp bold white text with 5 dp padding, placed on a rectangle with
        // all eight radii at zero, which gives square corners.
        val adSign = TextView(this)
        val adSignParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        adSign.layoutParams = adSignParams
        adSign.text = getString(R.string.ad_sign)
        val padding = getPx(5)
        adSign.setPadding(padding, padding, padding, padding)
        adSign.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        adSign.setTypeface(null, Typeface.BOLD)
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadii = floatArrayOf(
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
        )
        shape.setColor(Color.parseColor("#77000000"))
        nativeAdLabelContainer.background = shape
        adSign.setTextColor(Color.WHITE)

        // The label container is emptied first, so each call leaves exactly one label in it.
        nativeAdLabelContainer.removeAllViews()
        nativeAdLabelContainer.addView(adSign)
        // If the activity is finishing, the method stops after the label; no views are registered
        // and no ad is attached.
        if (isFinishing) {
            return
        }
        // Registration needs a UnifiedNativeAdView. adView is typed as View, so any other view
        // gets only the text set above.
        if (unifiedNativeAd != null &&
            adView is UnifiedNativeAdView
        ) {
            if (tvTitle != null) {
                adView.headlineView = tvTitle
            }
            if (btnCTA != null) {
                adView.callToActionView = btnCTA
            }
            if (ivIcon != null) {
                adView.iconView = ivIcon
            }
            // A new MediaView fills the media container on each call and is registered so the SDK
            // draws the ad's image or video into it.
            if (mediaContainer != null) {
                val mediaView = MediaView(this)
                val mediaViewParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                mediaView.layoutParams = mediaViewParams
                mediaContainer.removeAllViews()
                mediaContainer.addView(mediaView)
                adView.mediaView = mediaView
            }
            // Called after the views are assigned, so the SDK binds the ad to the registered
            // headline, call-to-action and media views.
            adView.setNativeAd(unifiedNativeAd)
        }
    }
    /*
    ========================================================
    Function converts dp to pixels
    ========================================================
    */
    private fun getPx(dp: Int): Int {
        // Converts dp to pixels using the system display density rather than the activity's
        // resources, and toInt truncates the result. Example: 5 dp at density 2.625 gives 13.125,
        // which becomes 13 px.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

}

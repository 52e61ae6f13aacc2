/*
 * Embeds a media gallery in a ConstraintLayout: setup stores the configuration, styles the header
 * and asks for storage read access, and once access is granted one of seven sources (MediaStore
 * photos, videos or both, one directory tree, several directories, drawable ids or an asset
 * folder) fills listOfPhotos and listOfPhotoFolders. setAdapter then builds mData, the grid's
 * backing list, from those photos, and setData inserts native ad placeholders into it; folder
 * clicks and deletions rebuild mData the same way. Header buttons switch between select modes and
 * trigger delete or confirm, and results go back through the CustomGallery interface that the host
 * activity must implement. The host must call setup first, forward permission results to
 * onRequestPermissionsResult, call onActivityPaused from its pause, and may hand over ads through
 * setNative.
 */
package com.example.gallerylibrary.views

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.BaseColumns
import android.provider.Settings
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import android.provider.MediaStore
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.adapters.AdapterWithNative
import com.example.gallerylibrary.R
import com.example.gallerylibrary.adapter.AdapterWithNativeGallery
import com.example.gallerylibrary.adapter.PhotoAdapterGallery
import com.example.gallerylibrary.adapter.PhotoFolderAdapter
import com.example.gallerylibrary.helpers.HelperManager
import com.example.gallerylibrary.model.GallerySetup
import com.example.gallerylibrary.model.GalleryStyle
import com.example.gallerylibrary.model.NativeAdSettings
import com.example.gallerylibrary.model.Photo
import com.example.gallerylibrary.model.PhotoFolder
import me.grantland.widget.AutofitTextView
import java.io.File
import java.net.URLConnection

/**
 * JvmOverloads generates the one-, two- and three-argument view constructors, so the view can be
 * created from XML or from code. The instance is also the single click listener for every header
 * button, and onClick dispatches on the view id.
 */
class CustomGalleryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    //Callback to the activity
    private var listener: CustomGallery? = null

    /**
     * Holds the last AlertDialog shown by any method here, so onActivityPaused can dismiss it.
     * Each new dialog replaces the reference, so only the most recent one is dismissed.
     */
    private var dialog: AlertDialog? = null


    /**
     * Request code for the read permission request. onRequestPermissionsResult only acts on
     * results that carry this value, so the host must pass through the code it received.
     */
    val readPermissionCode = 101

    //source of media, select mode and native ad placement
    private lateinit var gallerySetup: GallerySetup

    //colors and font of the gallery
    private lateinit var galleryStyle: GalleryStyle

    //all photos and folders
    private val listOfPhotos = arrayListOf<Photo>()
    /**
     * Filled by the loaders, with duplicates skipped by a contains check. When it is not empty,
     * setAdapter inserts an extra entry with id -1 at index 0, which onFolderClick treats as "show
     * everything".
     */
    private val listOfPhotoFolders = arrayListOf<PhotoFolder>()

    /**
     * Backing list of the grid: Photo entries for the current folder, with
     * AdapterWithNative.NativeAdItem placeholders at the indexes in nativePositions. The same list
     * object is handed to the adapter, so changing it here must be followed by setNewData or a
     * notify call.
     */
    private var mData = arrayListOf<Any>()

    /**
     * Passed to PhotoAdapterGallery. It stays 1 for MediaStore and file sources, becomes 2 for
     * drawables and 3 for assets.
     */
    private var galleryType = 1

    /**
     * Assigned in setup and handed to the adapter. It must not be read before setup runs.
     */
    private lateinit var nativeAdSettings: NativeAdSettings

    /**
     * Size of the last ad list passed to setNative. It is stored before the adapter null check, so
     * it is updated even when the ads themselves are dropped.
     */
    private var numberOfAds = 0

    /**
     * Indexes in mData that hold ad placeholders, in ascending order. setData rebuilds the list
     * and shares it with the adapter; removeNativeAds relies on the order to remove the
     * placeholders from the back.
     */
    private lateinit var nativePositions: ArrayList<Int>

    /**
     * Inflating with attachToRoot true makes the layout children of this view. Every findViewById
     * call in this class depends on that.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.custom_gallery_layout_lib, this, true)
        // Created here, before setData or setNative can run, so those methods never meet an
        // uninitialised lateinit.
        nativePositions = ArrayList()
    }

    /**
     * Public entry point, to be called once before any other method. The activity is cast to
     * CustomGallery, so an activity that does not implement it fails here with a
     * ClassCastException. Styling and hiding the header come before the permission check, because
     * that check may load media at once and make buttons visible through selectMode.
     */
    fun setup(
        activity: Activity,
        gallerySetup: GallerySetup,
        galleryStyle: GalleryStyle,
        nativeAdSettings: NativeAdSettings
    ) {
        //set listener
        setListener(activity as CustomGallery)
        // These lateinit fields are read by every later step, so they must be assigned before
        // setGalleryColors or checkPermission runs.
        this.gallerySetup = gallerySetup
        this.galleryStyle = galleryStyle
        this.nativeAdSettings = nativeAdSettings
        setGalleryColors()
        hideButtonsOnHeader()
        // If read access is already granted, loading and adapter setup happen synchronously inside
        // this call. Otherwise they wait until the host forwards the permission result.
        checkPermission(activity)
    }

    /**
     * Colours the header, the grid and the folder list, and sets the typeface of the folder name,
     * all taken from galleryStyle.
     */
    private fun setGalleryColors() {
        //change header color
        findViewById<ConstraintLayout>(R.id.clHeader).setBackgroundColor(galleryStyle.colorGalleryHeader)
        //change gallery frame background color
        findViewById<RecyclerView>(R.id.rvGallery).setBackgroundColor(galleryStyle.colorGalleryBackground)
        //change folders recycler view background color
        findViewById<RecyclerView>(R.id.rvGalleryFolders).setBackgroundColor(galleryStyle.colorGalleryFoldersBackground)
        //change font of currently selected folder name
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName).typeface = galleryStyle.typeface

    }

    /**
     * Called only from onPermissionGranted, so header buttons do nothing until data has been
     * loaded and the adapter exists. Each button routes to onClick, which depends on the adapter
     * cast.
     */
    private fun setButtonClickListener() {
        findViewById<ImageView>(R.id.btnMenuGalleryFolders).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnSelectPhotos).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnBtnDeselectAllPhotos).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnDeletePhotos).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnSelectAllPhotos).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder).setOnClickListener(
            this
        )
    }


    /**
     * Stores the callback that receives selections, photo clicks and permission denials. The
     * adapter also receives it in setAdapter.
     */
    private fun setListener(customGallery: CustomGallery) {
        this.listener = customGallery
    }


    /**
     * Builds the grid and the folder panel from the loaded lists. mData is filled and ad slots are
     * added before the adapter exists, so setData's final step returns early here, and the adapter
     * gets the positions indirectly through mData.
     */
    private fun setAdapter(activity: Activity) {

        val deviceWidth: Int = HelperManager.getScreenWidth(activity)

        // Square cell side in pixels. For example, width 1080 and spanSize 3 give 360, and width
        // 1000 with spanSize 3 gives 333 because integer division drops the remainder.
        val sizeOfImagesInGallery = deviceWidth / gallerySetup.spanSize

        val adapter: PhotoAdapterGallery
        // The grid starts unfiltered, showing every loaded item. setData then adds the ad
        // placeholders in place.
        mData.addAll(listOfPhotos)
        setData()
        val layoutManager = GridLayoutManager(context, gallerySetup.spanSize)
        // An ad placeholder spans all columns and a photo takes one, so each ad fills a row of its
        // own. With spanSize 3, six photos, then an ad, then more photos give two full photo rows,
        // one ad row, and so on.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The lookup reads mData at layout time, so mData must stay in step with what the
                // adapter reports as its items.
                return when (mData[position]) {
                    is AdapterWithNative.NativeAdItem -> gallerySetup.spanSize
                    else -> 1
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvGallery).layoutManager = layoutManager
        // The adapter gets both the full listOfPhotos and the filtered, ad-mixed mData, plus the
        // selection limit and the ad settings.
        adapter = PhotoAdapterGallery(
            activity,
            listOfPhotos,
            sizeOfImagesInGallery, galleryType, listener, gallerySetup.maxSelectedItems, mData, nativeAdSettings
        )
        findViewById<RecyclerView>(R.id.rvGallery).adapter = adapter

        // Only the MediaStore and directory loaders add folders. Drawables and assets never do, so
        // those sources go to the else branch and the folder menu button is hidden.
        if (listOfPhotoFolders.isNotEmpty()) {
            //0 photos, 1 videos, 2 photos and videos, anything else custom sources
            when (gallerySetup.galleryGetMethodType) {
                0 -> {
                   // The synthetic "all" folder with id -1 is added at the top. Its label, chosen
                   // by source type, also becomes the initial header title.
                   listOfPhotoFolders.add(0, PhotoFolder(-1, context.resources.getString(R.string.txtAllPhotos)))
                   findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text = context.resources.getString(R.string.txtAllPhotos)
                }
                1 -> {
                    listOfPhotoFolders.add(0, PhotoFolder(-1, context.resources.getString(R.string.txtAllVideos)))
                    findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text = context.resources.getString(R.string.txtAllVideos)
                }
                2 -> {
                    listOfPhotoFolders.add(0, PhotoFolder(-1, context.resources.getString(R.string.txtAllPhotosAndVideos)))
                    findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text = context.resources.getString(R.string.txtAllPhotosAndVideos)
                }
                else -> {
                    listOfPhotoFolders.add(0, PhotoFolder(-1, context.resources.getString(R.string.txtAll)))
                    findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text = context.resources.getString(R.string.txtAll)
                }
            }

            //change font of folders
            val foldersAdapter = PhotoFolderAdapter(
                listOfPhotoFolders, this@CustomGalleryView, galleryStyle
            )
            // A vertical list for the folder panel, which stays INVISIBLE until the menu button
            // toggles it.
            findViewById<RecyclerView>(R.id.rvGalleryFolders).layoutManager =
                LinearLayoutManager(context)
            findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter = foldersAdapter
        } else {
            // With no folders, the menu button is hidden and the title cleared. The select-mode
            // methods check listOfPhotoFolders.size before showing the button again.
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = View.GONE
            findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text = ""
        }
    }

    /**
     * Registers the header clicks, loads media from the configured source into the shared lists,
     * builds the adapter, and applies the unchecked select mode. A galleryGetMethodType outside
     * 0..6 loads nothing, but the adapter and header are still set up on empty lists.
     */
    private fun onPermissionGranted(activity: Activity) {
        setButtonClickListener()
        //0 photos, 1 videos, 2 photos and videos, 3 directory, 4 directories, 5 drawables, 6 assets
        when (gallerySetup.galleryGetMethodType) {
            0 -> {
                // Each loader appends to listOfPhotos and listOfPhotoFolders. The drawable and
                // asset loaders also change galleryType and turn delete off, which selectMode
                // reads later.
                getPhotos(gallerySetup.listOfMimeTypes)
            }
            1 -> {
                getVideos(gallerySetup.listOfMimeTypes)
            }
            2 -> {
                getPhotosAndVideos(gallerySetup.listOfMimeTypes)
            }
            3 -> {

                getPhotosAndVideosByDirectoryPath(
                    gallerySetup.path,
                    gallerySetup.listOfExtension
                )
            }
            4 -> {

                getPhotosAndVideosByDirectoryPaths(
                    gallerySetup.listOfCustomPaths,
                    gallerySetup.listOfExtension
                )
            }
            5 -> {
                getPhotosFromDrawable(gallerySetup.listOfDrawableIds)
            }

            6 -> {
                getPhotosFromAssets(gallerySetup.path, gallerySetup.prefixName, gallerySetup.listOfExtension)
            }
        }
        // Must come after loading, because it copies listOfPhotos into mData and decides whether
        // folders exist.
        setAdapter(activity)
        // Runs after setAdapter so the adapter null checks in the mode setters pass and
        // setMultiSelect reaches the adapter.
        selectMode(false)
    }


    //get all photos
    @SuppressLint("InlinedApi")
    private fun getPhotos(listOfMimeTypes: ArrayList<String>) {
        //Uri of memory card
        val collection: Uri = MediaStore.Files.getContentUri("external")
        //Path array
        val mediaData = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Images.Media.BUCKET_ID,
            BaseColumns._ID,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        //Sort order
        val orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        //return all media of type photo (MEDIA_TYPE = IMAGE)
        var selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        //All mime types
        val selectionArgs = listOfMimeTypes

        // Builds one "MIME_TYPE =?" placeholder per entry, joined with "or", so the number of
        // placeholders matches selectionArgs. Two types give "media_type=MEDIA_TYPE_IMAGE and
        // (mime_type =?or mime_type =?)". An empty list leaves just the media-type clause and
        // passes an empty argument array.
        if (selectionArgs.isNotEmpty()) {
            var selectionMimeType = ""
            for (mimeType in listOfMimeTypes) {
                selectionMimeType += if (selectionMimeType.isEmpty()) {
                    "${MediaStore.Files.FileColumns.MIME_TYPE} =?"
                } else {
                    "or ${MediaStore.Files.FileColumns.MIME_TYPE} =?"
                }
            }
            // The loop runs at least once for a non-empty list, so the mime clause is appended
            // here in parentheses. The parentheses keep the "or" terms from escaping the "and".
            selection = if (selectionMimeType.isEmpty()) {
                selection
            } else {
                "$selection and ($selectionMimeType)"
            }
        }

        //Cursor that holds all the matching files
        val cursor =
            context.contentResolver.query(
                collection,
                mediaData,
                selection, /* selection */
                selectionArgs.toTypedArray(), /* all selectionArgs */
                orderBy
            )
        //Iterate throught the cursor and load media to mediaList
        cursor?.let {
            // Column indexes are looked up once, before the loop. Each refers to a column
            // requested in mediaData.
            val columnIndexData = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            val columnIndexId = cursor.getColumnIndex(MediaStore.Images.Media._ID)
            val columnIndexMimeType = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
            val columnIndexBucketId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
            val columnIndexBucketName =
                cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            // Rows arrive newest first, ordered by DATE_ADDED descending, and are appended, so
            // listOfPhotos keeps that order for the "all" view.
            while (cursor.moveToNext()) {
                listOfPhotos.add(
                    Photo(
                        cursor.getLong(columnIndexId),
                        cursor.getString(columnIndexData),
                        cursor.getLong(columnIndexBucketId),
                        cursor.getString(columnIndexBucketName),
                        cursor.getString(columnIndexMimeType)
                    )
                )
                // One folder per MediaStore bucket. The contains check relies on PhotoFolder
                // equality and scans the folder list once per row.
                val newFolder = PhotoFolder(
                    cursor.getLong(columnIndexBucketId),
                    cursor.getString(columnIndexBucketName)
                )
                if (!listOfPhotoFolders.contains(newFolder)) {
                    listOfPhotoFolders.add(newFolder)
                }

            }
            // The cursor is closed after the loop; a null cursor skips loading entirely.
            cursor.close()
        }
    }


    //get all videos
    @SuppressLint("InlinedApi")
    private fun getVideos(listOfMimeTypes: ArrayList<String>) {
        //Uri of memory card
        val collection: Uri = MediaStore.Files.getContentUri("external")
        //Path array
        val mediaData = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        )
        //Sort order
        val orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        //all videos, or only the given mime types
        var selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        //All mime types
        val selectionArgs = listOfMimeTypes

        // Same placeholder building as getPhotos: one "=?" per mime type, joined with "or".
        if (selectionArgs.isNotEmpty()) {
            var selectionMimeType = ""
            for (mimeType in listOfMimeTypes) {
                selectionMimeType += if (selectionMimeType.isEmpty()) {
                    "${MediaStore.Files.FileColumns.MIME_TYPE} =?"
                } else {
                    "or ${MediaStore.Files.FileColumns.MIME_TYPE} =?"
                }
            }
            // With mime types given, the selection becomes the mime clause alone, so the
            // MEDIA_TYPE_VIDEO condition no longer applies to this query.
            selection = selectionMimeType
        }

        //Cursor that holds all the matching files
        val cursor =
            context.contentResolver.query(
                collection,
                mediaData,
                selection, /* selection */
                selectionArgs.toTypedArray(), /* all selectionArgs */
                orderBy
            )

        //Iterate throught the cursor and load media to mediaList
        cursor?.let {
            // The MIME_TYPE index is taken from FileColumns, matching the name used in the
            // projection.
            val columnIndexData = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
            val columnIndexId = cursor.getColumnIndex(MediaStore.Video.Media._ID)
            val columnIndexMimeType =
                cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
            val columnIndexBucketId = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID)
            val columnIndexBucketName =
                cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)

            // Same accumulation as the photo loader: each row becomes a Photo, and each new bucket
            // becomes a folder.
            while (cursor.moveToNext()) {
                listOfPhotos.add(
                    Photo(
                        cursor.getLong(columnIndexId),
                        cursor.getString(columnIndexData),
                        cursor.getLong(columnIndexBucketId),
                        cursor.getString(columnIndexBucketName),
                        cursor.getString(columnIndexMimeType)
                    )
                )
                val newFolder = PhotoFolder(
                    cursor.getLong(columnIndexBucketId),
                    cursor.getString(columnIndexBucketName)
                )
                if (!listOfPhotoFolders.contains(newFolder)) {
                    listOfPhotoFolders.add(newFolder)
                }
            }
            cursor.close()
        }

    }


    //get all photos and videos
    @SuppressLint("InlinedApi")
    private fun getPhotosAndVideos(listOfMimeTypes: ArrayList<String>) {
        //Uri of memory card
        val collection: Uri = MediaStore.Files.getContentUri("external")
        //Path array
        val mediaData = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE
        )
        //Sort order
        val orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        //all photos or all videos
        var selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                " or " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO


        //All mime types
        val selectionArgs = listOfMimeTypes

        // Placeholders are built exactly as in the other MediaStore loaders.
        if (selectionArgs.isNotEmpty()) {
            var selectionMimeType = ""
            for (mimeType in listOfMimeTypes) {
                selectionMimeType += if (selectionMimeType.isEmpty()) {
                    "${MediaStore.Files.FileColumns.MIME_TYPE} =?"
                } else {
                    "or ${MediaStore.Files.FileColumns.MIME_TYPE} =?"
                }
            }
            // When mime types are given, this replaces the combined image-or-video condition, so
            // only the mime clause filters the rows.
            selection = selectionMimeType
        }

        //Cursor that holds all the matching files
        val cursor =
            context.contentResolver.query(
                collection,
                mediaData,
                selection, /* selection */
                selectionArgs.toTypedArray(), /* all selectionArgs */
                orderBy
            )

        //Iterate throught the cursor and load media to mediaList
        cursor?.let {
            // The Images.Media column names here resolve to the same column names requested
            // through FileColumns in the projection, so the indexes match.
            val columnIndexData = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            val columnIndexId = cursor.getColumnIndex(MediaStore.Images.Media._ID)
            val columnIndexMimeType = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
            val columnIndexBucketId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
            val columnIndexBucketName =
                cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            // Photos and videos share one list and one folder set, ordered newest first.
            while (cursor.moveToNext()) {
                listOfPhotos.add(
                    Photo(
                        cursor.getLong(columnIndexId),
                        cursor.getString(columnIndexData),
                        cursor.getLong(columnIndexBucketId),
                        cursor.getString(columnIndexBucketName),
                        cursor.getString(columnIndexMimeType)
                    )
                )
                val newFolder = PhotoFolder(
                    cursor.getLong(columnIndexBucketId),
                    cursor.getString(columnIndexBucketName)
                )
                if (!listOfPhotoFolders.contains(newFolder)) {
                    listOfPhotoFolders.add(newFolder)
                }
            }
            // The cursor is closed once every row has been copied.
            cursor.close()
        }
    }

    //get all media files from directory
    private fun getPhotosAndVideosByDirectoryPath(
        directoryPath: String,
        listOfExtension: ArrayList<String>
    ) {
        // listFiles returns null when the path is not a readable directory. The error is logged
        // and nothing is added for that path.
        val files = File(directoryPath).listFiles()
        if (files == null) {
            Log.e("GalleryWithNative", "Incorrect custom path")
            return
        }
        // The id this directory's folder will get if it contains a match. It is taken before any
        // recursion, so a folder is only created while the size is still unchanged.
        val folderId = listOfPhotoFolders.size.toLong() + 1
        // A stable sort puts files before subdirectories, and each group stays newest first. This
        // directory's files are therefore handled, and its folder created, before recursion adds
        // folders for subdirectories.
        for (file in files.sortedByDescending { it.lastModified() }.sortedBy { it.isDirectory }) {
            if (file.isDirectory) {
                // Subdirectories are scanned recursively, and each gets its own folder id from the
                // current folder count.
                getPhotosAndVideosByDirectoryPath(file.path, listOfExtension)
            } else {
                for (extension in listOfExtension) {
                    if (file.name.endsWith(extension)) {
                        // Creates the folder on the first match only. Starting from an empty list,
                        // folderId is 1 and the first match adds folder 1; size is then 1, so 1 ==
                        // 2 fails for later files.
                        if (folderId == listOfPhotoFolders.size.toLong() + 1) {
                            listOfPhotoFolders.add(
                                PhotoFolder(
                                    folderId,
                                    File(directoryPath).name
                                )
                            )
                        }
                        // The MIME type is guessed from the file extension and can be null for
                        // unknown extensions.
                        val mimeType = URLConnection.guessContentTypeFromName(file.path)

                        // Id -1 marks a file-system item with no MediaStore id. The folder name is
                        // the directory's own name.
                        listOfPhotos.add(Photo(-1, file.path, folderId, File(directoryPath).name, mimeType))
                        // Stops after the first matching extension, so a file that matches several
                        // is added only once.
                        break
                    }
                }
            }
        }
    }

    //get all media files from directories
    private fun getPhotosAndVideosByDirectoryPaths(
        directoryPaths: ArrayList<String>,
        listOfExtension: ArrayList<String>
    ) {
        // Each directory is scanned without recursion; entries that are directories are skipped. A
        // directory with no matches gets no folder, so the next directory reuses the same id.
        for (directoryPath in directoryPaths) {
            val folderId = listOfPhotoFolders.size.toLong() + 1

            val files = File(directoryPath).listFiles()
            if (files != null) {
                // Files are taken newest first by lastModified. Unlike the single-path loader,
                // there is no directory sort, because directories are ignored.
                for (file in files.sortedByDescending { it.lastModified() }) {
                    if (!file.isDirectory) {
                        for (extension in listOfExtension) {
                            if (file.name.endsWith(extension)) {
                                // Lazy folder creation, as in the single-path loader: the folder
                                // is only added while the count still equals the id taken at the
                                // start.
                                if (folderId == listOfPhotoFolders.size.toLong() + 1) {
                                    listOfPhotoFolders.add(
                                        PhotoFolder(
                                            folderId,
                                            File(directoryPath).name
                                        )
                                    )
                                }

                                // The MIME type is guessed from the name and may be null.
                                val mimeType = URLConnection.guessContentTypeFromName(file.path)

                                listOfPhotos.add(Photo(-1, file.path, folderId, File(directoryPath).name, mimeType))
                                break
                            }
                        }
                    }
                }
            } else {
                // A missing or unreadable path is logged with its value, and the remaining paths
                // are still processed.
                Log.e("GalleryWithNative", "Incorrect custom path -> $directoryPath")
            }
        }
    }

    //get all photos from drawable
    private fun getPhotosFromDrawable(listOfDrawableIds: ArrayList<Int>) {
        // getResourceEntryName throws Resources.NotFoundException for an id that is not a valid
        // resource, which aborts loading.
        for (drawableId in listOfDrawableIds) {
            val imageName = context.resources.getResourceEntryName(drawableId)
            // The Photo id carries the drawable resource id and the path carries the entry name;
            // folder id -1 and empty strings mark it as having no folder.
            listOfPhotos.add(Photo(drawableId.toLong(), imageName, -1, "", ""))

        }
        // galleryType 2 tells the adapter these are resources. Delete is switched off and hidden,
        // and selectMode later hides it again because isDeleteEnabled is false.
        galleryType = 2
        gallerySetup.isDeleteEnabled = false
        findViewById<ImageView>(R.id.btnDeletePhotos).visibility = View.GONE
    }


    private fun getPhotosFromAssets(
        path: String = "",
        prefixName: String = "",
        listOfExtension: ArrayList<String>
    ) {
        context.assets.list(path)?.forEach {
            // At the root the path is empty, so the entry name alone is the asset path. Deeper
            // levels join the parts with "/".
            val filePath = if (path.isEmpty()) it else "$path/$it"
            var found = false
            // A prefix check on the bare entry name. A subfolder whose name does not match is
            // still searched, because found stays false.
            if (it.startsWith(prefixName)) {
                for (extension in listOfExtension) {
                    if (it.endsWith(extension)) {
                        listOfPhotos.add(Photo(-1, "file:///android_asset/$filePath", -1, "", ""))
                        found = true
                        break
                    }
                }
            }
            if (!found) {
                getPhotosFromAssets(filePath, prefixName, listOfExtension)
            }
        }

        // Runs at every recursion level. The values are the same each time, so repeating them is
        // harmless.
        galleryType = 3
        gallerySetup.isDeleteEnabled = false
        findViewById<ImageView>(R.id.btnDeletePhotos).visibility = View.GONE
    }


    //REQUEST RUNTIME PERMISSION
    fun checkPermission(activity: Activity) {
        // Three cases: already granted, then load now; denied before but not for good, then
        // explain and ask again; otherwise ask the system directly. The result of the request
        // comes back through onRequestPermissionsResult.
        when {
            //check if permission is granted
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED -> {
                // The write request is fired, but loading goes ahead without waiting for its
                // answer.
                checkWritePermission(activity)
                onPermissionGranted(activity)
            }
            //if access to the storage was previously denied, but not permanently denied
            //open an explanation of why access to the storage is needed
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) -> {
                // The explanation dialog's Yes button repeats the request with readPermissionCode.
                showPermissionExplanationDialog(activity)
            }
            else -> {
                //try to enter the access to the storage
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    readPermissionCode
                )
            }
        }
    }

    /**
     * Must be called by the host activity from its own permission callback. Codes other than
     * readPermissionCode and 102 are ignored.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray,
        activity: Activity
    ) {
        when (requestCode) {
            readPermissionCode -> {
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkWritePermission(activity)
                    onPermissionGranted(activity)
                } else {
                    //check if need to show system dialog
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    ) {
                        //access to storage is denied and the user cannot access the system dialog -> if needed show alert dialog
                        val builder =
                            AlertDialog.Builder(activity, R.style.CustomDialogTheme)
                        builder.setTitle(resources.getString(R.string.permission_denied))
                        builder.setMessage(resources.getString(R.string.permission_read_external_storage_denied))
                        builder.setPositiveButton(
                            resources.getString(R.string.goToSettings)
                        ) { _, _ ->
                            //open the app settings so the permission can be granted there
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            // A "package" URI with this app's package name opens the app's own
                            // details screen, where storage access can be enabled.
                            intent.data = Uri.fromParts("package", activity.packageName, null)
                            activity.startActivity(intent)
                        }
                        builder.setNegativeButton(
                            context.getText(R.string.no),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, i: Int) {
                                    // Declining here reports the denial to the host, which decides
                                    // what happens next.
                                    listener?.onPermissionDenied()
                                }

                            }); dialog = builder.show()
                    } else {
                        showPermissionExplanationDialog(activity)
                    }
                }
            }
            // Matches the request code used in checkWritePermission. No further action is taken on
            // this result.
            102 -> {
                if (grantResults.isNotEmpty()) {
                    val granted = grantResults[0]
                }
            }
        }
    }

    /**
     * Explains why access is needed. Yes re-issues the read request, so the answer comes back into
     * onRequestPermissionsResult; No reports the denial through the listener.
     */
    private fun showPermissionExplanationDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        builder.setTitle(resources.getString(R.string.permission_denied))
        builder.setMessage(resources.getString(R.string.permission_read_external_storage))
        builder.setPositiveButton(
            resources.getString(R.string.yes)
        ) { _, _ ->
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                readPermissionCode
            )
        }
        builder.setNegativeButton(
            resources.getString(R.string.no),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    listener?.onPermissionDenied()
                }
            })
        // Stored so that onActivityPaused can dismiss it.
        dialog = builder.show()
    }

    //WRITE TO SD CARD
    private fun checkWritePermission(activity: Activity) {
        // Asks for write access only when it is missing. The answer arrives with code 102.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                102
            )
        }
    }

    /**
     * Asks the grid adapter for its current selection. The cast requires setAdapter to have run.
     */
    private fun getSelectedPaths(): List<Any> {
        val adapter = findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery
        return adapter.selectedPaths
    }

    /**
     * Rebuilds mData for one folder: id -1 shows every item, and any other id keeps only photos
     * with that folderId, in listOfPhotos order. setData then inserts ad placeholders into the new
     * list. If the folder panel is open, it is closed afterwards.
     */
    fun onFolderClick(photoFolder: PhotoFolder) {
        val folderId = photoFolder.id
        if (photoFolder.id == -1L) {
            mData.clear()
            mData.addAll(listOfPhotos)
            setData()
            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setNewData(mData)
        } else {
            mData.clear()
            mData.addAll(listOfPhotos.filter { it.folderId == folderId })
            setData()
            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setNewData(mData)
        }
        // Closing goes through the shared toggle, which also updates the header title and
        // re-enables the multi-select buttons.
        if (findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility == View.VISIBLE) {
            onClickMenuGalleryBtn()
        }

    }

    /**
     * Each branch except the empty area beside the folder panel returns early when
     * HelperManager.isCrazyTesterClickDetected() is true.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnMenuGalleryFolders -> {
                if (HelperManager.isCrazyTesterClickDetected()) return
                onClickMenuGalleryBtn()
            }
            R.id.btnSelectPhotos -> {
                if (HelperManager.isCrazyTesterClickDetected()) return
                if (findViewById<ImageView>(R.id.btnSelectPhotos).visibility == View.VISIBLE) {
                    //select multiple photos
                    selectMode(true)
                } else {
                    //deselect
                    selectMode(false)
                }
            }
            R.id.btnBtnDeselectAllPhotos -> {
                if (HelperManager.isCrazyTesterClickDetected()) return
                val adapter = findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery
                // The first press clears the selection, and a second press with nothing selected
                // leaves select mode.
                if (adapter.isSomePhotosSelected()) {
                    (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).deselectAllPhotos()
                } else {
                    //hide select all photos/confirm photos buttons, and enable "select photos" button on header
                    selectMode(false)
                }
            }
            R.id.btnDeletePhotos -> {
                if (HelperManager.isCrazyTesterClickDetected()) return
                onClickDeletePhotoBtn()
            }
            R.id.btnSelectAllPhotos -> {
                if (HelperManager.isCrazyTesterClickDetected()) return
                (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).selectAllPhotos()
            }
            R.id.btnConfirmSelectedPhotos -> {
                if (HelperManager.isCrazyTesterClickDetected()) return
                // An empty selection produces a toast instead of a callback.
                if (getSelectedPaths().isNotEmpty()) {
                    listener?.onSelectedPhotos(getSelectedPaths())
                } else {
                    Toast.makeText(
                        context, resources.getString(R.string.txtSelectSomePhotos),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Tapping the area beside the open folder panel toggles it closed.
            R.id.clRightEmptyHolderOfGalleryFolder -> {
                onClickMenuGalleryBtn()
            }
        }
    }


    //click on delete button
    private fun onClickDeletePhotoBtn() {
        // With at least one item selected, this asks for confirmation before deleting; otherwise
        // it shows a toast.
        val adapter =
            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery)
        if (adapter.isSomePhotosSelected()) {
            //Delete photos dialog
            val builder =
                AlertDialog.Builder(context, R.style.CustomDialogTheme)
            // The message switches between the singular and plural text based on the adapter's
            // selected count.
            if ((findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).numberOfSelectedPhotos() == 1) {
                builder.setMessage(resources.getString(R.string.txtDeleteSelectedFile))
            } else {
                builder.setMessage(resources.getString(R.string.txtDeleteSelectedFiles))
            }
            builder.setPositiveButton(resources.getString(R.string.txtDelete),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val listOfPathsForDelete = arrayListOf<String>()
                        // The adapter's selected indexes are used as positions in listOfPhotos,
                        // sorted in descending order. Paths and Photo objects are both collected
                        // before anything is removed.
                        listOfPathsForDelete.addAll((findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).selectedItemsIndexes.sortedDescending()
                            .map { listOfPhotos[it.toInt()].path })
                        val mediaForDeletion: List<Photo> =
                            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).selectedItemsIndexes.sortedDescending()
                                .map { listOfPhotos[it.toInt()] }
                        // Removes the collected items from the master list by equality.
                        listOfPhotos.removeAll(mediaForDeletion)

                        // Files are removed from disk and from MediaStore after they leave the
                        // in-memory list.
                        deleteFile(listOfPathsForDelete)


                        // Refreshes the grid by replaying a click on the currently selected
                        // folder, which rebuilds mData and the ads, then clears the selection.
                        if (listOfPhotoFolders.isNotEmpty()) {
                            onFolderClick((findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter as PhotoFolderAdapter).getSelectedFolder())
                            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).deselectAllPhotos()
                        } else {
                            // With no folders, the whole list is rebuilt, ads are re-inserted and
                            // the result is pushed to the adapter.
                            mData.clear()
                            mData.addAll(listOfPhotos)
                            setData()
                            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).deselectAllPhotos()
                            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setNewData(
                                mData
                            )
                        }
                    }
                })
            builder.setNegativeButton(context.getText(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            dialog = builder.show()
        } else {
            Toast.makeText(
                context, resources.getString(R.string.txtSelectSomePhotos),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    //Click on menu button
    private fun onClickMenuGalleryBtn() {
        //update name of selected folder
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text =
            (findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter as PhotoFolderAdapter).getSelectedFolderName()
        //choose whether to make the folder list visible or invisible
        if (findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility == View.VISIBLE) {
            // Closing the panel also hides the tap area beside it and switches the menu icon.
            findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).setImageResource(R.drawable.folder_off)
            findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder).visibility =
                View.GONE
            //1 is multiselect mode
            if (gallerySetup.gallerySelectMode == 1) {
                // Multi-select action buttons are usable again once the panel is closed.
                findViewById<ImageView>(R.id.btnDeletePhotos).isEnabled = true
                findViewById<ImageView>(R.id.btnSelectAllPhotos).isEnabled = true
                findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).isEnabled = true
            }
        } else {
            // Opening the panel shows the tap area that closes it.
            findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).setImageResource(R.drawable.folder_on)
            findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder).visibility =
                View.VISIBLE

            if (gallerySetup.gallerySelectMode == 1) {
                // While the panel covers the grid, the multi-select actions are disabled.
                findViewById<ImageView>(R.id.btnDeletePhotos).isEnabled = false
                findViewById<ImageView>(R.id.btnSelectAllPhotos).isEnabled = false
                findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).isEnabled = false
            }
        }
    }

    //hide all buttons on header
    private fun hideButtonsOnHeader() {
        // Resets the header to an empty state. It is used in setup before any data exists, and by
        // selectMode when listOfPhotos is empty.
        findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = View.GONE
        findViewById<ImageView>(R.id.btnSelectPhotos).visibility = View.GONE
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder).visibility =
            View.GONE
        findViewById<ImageView>(R.id.btnBtnDeselectAllPhotos).visibility = View.GONE
        findViewById<ImageView>(R.id.btnDeletePhotos).visibility = View.GONE
        findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = View.GONE
        findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).visibility = View.GONE
    }

    //set header buttons for the select mode (0 combo box, 1 multiselect, 2 single select)
    private fun selectMode(isSelectModeChecked: Boolean) {

        // 0 toggles between browse and select headers, 1 stays in multi-select, and 2 is single
        // select. Any other value leaves the header as it was.
        if (gallerySetup.gallerySelectMode == 0) {
            setComboSelectMode(isSelectModeChecked)
        } else if (gallerySetup.gallerySelectMode == 1) {
            setMultiSelectMode()
        }
        if (gallerySetup.gallerySelectMode == 2) {
            setSingleSelectMode()
        }
        // Runs after the mode setters so that disabled delete overrides any button they made
        // visible.
        if(!gallerySetup.isDeleteEnabled){
            findViewById<ImageView>(R.id.btnDeletePhotos).visibility = View.GONE
        }

        // An empty gallery hides every header control, whatever the mode.
        if (listOfPhotos.isEmpty()) {
            hideButtonsOnHeader()
        }

    }

    /**
     * With isSelectModeChecked true, switches to the selection header; with false, returns to the
     * browsing header.
     */
    private fun setComboSelectMode(isSelectModeChecked: Boolean) {
        if (isSelectModeChecked) {
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = View.GONE
            findViewById<ImageView>(R.id.btnSelectPhotos).visibility = View.GONE
            findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).setImageResource(R.drawable.folder_off)
            findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder).visibility =
                View.GONE
            findViewById<ImageView>(R.id.btnBtnDeselectAllPhotos).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.btnDeletePhotos).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).visibility = View.VISIBLE

            // A positive selection limit hides select-all, and the guidelines move to fill the gap
            // it leaves.
            if (gallerySetup.maxSelectedItems > 0) {
                findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = View.GONE
                findViewById<Guideline>(R.id.rightOfTvSelectedFolderNameGallery).setGuidelinePercent(
                    0.7f
                )
                findViewById<Guideline>(R.id.leftOfHeaderBtnDelete).setGuidelinePercent(0.7f)
                findViewById<Guideline>(R.id.leftOfHeaderBtnSelectAll).setGuidelinePercent(0.85f)
            }


            // Guards against being called before setAdapter has attached an adapter.
            if (findViewById<RecyclerView>(R.id.rvGallery).adapter != null) {
                val adapter = findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery
                adapter.setMultiSelect(true)
            }
        } else {
            // The folder button appears only when at least one folder was loaded.
            if (listOfPhotoFolders.size > 0) {
                findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = View.VISIBLE
            }
            findViewById<ImageView>(R.id.btnSelectPhotos).visibility = View.VISIBLE
            findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.btnBtnDeselectAllPhotos).visibility = View.GONE
            findViewById<ImageView>(R.id.btnDeletePhotos).visibility = View.GONE
            findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = View.GONE
            findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).visibility = View.GONE

            if (findViewById<RecyclerView>(R.id.rvGallery).adapter != null) {
                ( findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setMultiSelect(
                    false
                )
            }
        }
    }



    /**
     * Single-select header: folder button and title, no delete, and the adapter set to single
     * selection.
     */
    private fun setSingleSelectMode() {
        if (listOfPhotoFolders.size > 0) {
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.btnSelectPhotos).visibility = View.VISIBLE
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility = View.VISIBLE

        if (findViewById<RecyclerView>(R.id.rvGallery).adapter != null) {
            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setMultiSelect(
                false
            )
        }
        // btnSelectPhotos was made visible above and is hidden again here, so its final state is
        // GONE.
        findViewById<ImageView>(R.id.btnSelectPhotos).visibility = View.GONE
        findViewById<ImageView>(R.id.btnDeletePhotos).visibility = View.GONE

    }

    /**
     * Multi-select header: the action buttons are shown, the folder-name guideline is sized to the
     * space they use, and multi-select is enabled on the adapter.
     */
    private fun setMultiSelectMode() {
        if (listOfPhotoFolders.size > 0) {
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = View.VISIBLE
        }
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.btnDeletePhotos).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).visibility = View.VISIBLE


        // With delete visible, the title guideline sits at 0.55 of the width; without delete, it
        // sits at 0.7.
        if(gallerySetup.isDeleteEnabled){
           //header is full
            findViewById<Guideline>(R.id.rightOfTvSelectedFolderNameGallery).setGuidelinePercent(0.55f)
        }
        else{
            //delete is disabled
            findViewById<Guideline>(R.id.rightOfTvSelectedFolderNameGallery).setGuidelinePercent(0.7f)
        }
        // A selection limit hides select-all and overrides the guideline value chosen above.
        if (gallerySetup.maxSelectedItems > 0) {
            findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = View.GONE
            findViewById<Guideline>(R.id.rightOfTvSelectedFolderNameGallery).setGuidelinePercent(
                0.7f
            )
            findViewById<Guideline>(R.id.leftOfHeaderBtnDelete).setGuidelinePercent(0.7f)
            findViewById<Guideline>(R.id.leftOfHeaderBtnSelectAll).setGuidelinePercent(0.85f)
        }

        if (findViewById<RecyclerView>(R.id.rvGallery).adapter != null) {
            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setMultiSelect(
                true
            )
        }

    }


    //delete file
    private fun deleteFile(listOfPathsForDelete: List<String>) {
        // Deletes each path that exists on disk. Its MediaStore row, matched on the DATA column,
        // is removed only when the file delete succeeds; failures are skipped without notice.
        if (listOfPathsForDelete.isNotEmpty()) {
            for (path in listOfPathsForDelete) {
                val fileDelete = File(path)
                if (fileDelete.exists()) {
                    if (fileDelete.delete()) {
                        context.contentResolver.delete(
                            MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns.DATA + "=?",
                            arrayOf(fileDelete.path)
                        )
                        Log.d("CustomGalleryView", "File $path deleted")
                    }
                }
            }
        }
    }

    /**
     * Deletes one item by its index in listOfPhotos, not in mData, either at once or after a
     * confirmation dialog. An index out of range throws.
     */
    fun deleteOnClick(indexOfElement: Int, showConfirmDialogForDelete: Boolean = false) {
        if (showConfirmDialogForDelete) {
            val builder =
                AlertDialog.Builder(context, R.style.CustomDialogTheme)
            builder.setMessage(resources.getString(R.string.txtDeleteSelectedFile))
            builder.setPositiveButton(resources.getString(R.string.txtDelete),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {

                        // The path is read before removeAt, which shifts later items.
                        val listOfPathsForDelete = arrayListOf(listOfPhotos[indexOfElement].path)
                        listOfPhotos.removeAt(indexOfElement)
                        deleteFile(listOfPathsForDelete)

                        // The grid is refreshed through the selected folder, as after a batch
                        // delete.
                        if (listOfPhotoFolders.isNotEmpty()) {
                            onFolderClick((findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter as PhotoFolderAdapter).getSelectedFolder())
                        } else {
                            // Without folders, the full list is rebuilt with ads and pushed to the
                            // adapter.
                            mData.clear()
                            mData.addAll(listOfPhotos)
                            setData()
                            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setNewData(
                                mData
                            )
                        }
                    }
                })
            builder.setNegativeButton(
                context.getText(R.string.cancel)
            ) { dialog, _ ->
                dialog.dismiss()
            }
            dialog = builder.show()
        } else {

            // The same steps as the confirmed branch, run right away.
            val listOfPathsForDelete = arrayListOf(listOfPhotos[indexOfElement].path)
            listOfPhotos.removeAt(indexOfElement)
            deleteFile(listOfPathsForDelete)
            if (listOfPhotoFolders.isNotEmpty()) {
                onFolderClick((findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter as PhotoFolderAdapter).getSelectedFolder())
            } else {
                mData.clear()
                mData.addAll(listOfPhotos)
                setData()
                (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setNewData(
                    mData
                )
            }
        }
    }


    /**
     * Callback contract for the host activity. setup casts the activity to this type.
     */
    interface CustomGallery {
        /**
         * Receives the adapter's selected paths when the confirm button is pressed with a
         * non-empty selection.
         */
        fun onSelectedPhotos(selectedPhotosPaths: List<Any>)
        /**
         * Declared for item clicks; the listener is passed to the adapter.
         */
        fun onPhotoClick(path: String, indexOfElement: Int)
        /**
         * Called when the user declines in either permission dialog.
         */
        fun onPermissionDenied()
    }

    /**
     * Meant to be called from the host's pause, so the last dialog shown is not left attached when
     * the activity goes to the background.
     */
    fun onActivityPaused() {
        //When Activity go into background
        dialog?.dismiss()
    }


    //send native ads to adapter
    fun setNative(mNativeAds: MutableList<Any>) {
        // The count is stored first, so it is updated even when the adapter is not ready.
        numberOfAds = mNativeAds.size
        // Ads passed before setAdapter has run are dropped here, apart from the count.
        if (findViewById<RecyclerView>(R.id.rvGallery).adapter == null) return

        (findViewById<RecyclerView>(R.id.rvGallery).adapter as AdapterWithNativeGallery).setNativeAds(
            mNativeAds
        )
        (findViewById<RecyclerView>(R.id.rvGallery).adapter as AdapterWithNativeGallery).setNativePositions(
            nativePositions
        )
        // A full refresh, because the ad slots can change anywhere in the grid.
        findViewById<RecyclerView>(R.id.rvGallery).adapter?.notifyDataSetChanged()
    }

    private fun setData() {

        // Positions are recomputed from scratch for the current mData.
        nativePositions.clear()
        val nativeAfterXRows = gallerySetup.nativeAfterXRows

        // The number of slots per block: nativeAfterXRows full rows of photos plus one ad slot.
        val rowCount = nativeAfterXRows * gallerySetup.spanSize + 1

        // Positions are final indexes in mData after insertion, each after nativeAfterXRows full
        // rows. Example: nativeAfterXRows 2, spanSize 3 and 20 items give rowCount 7 and i in
        // 0..2, so the positions are 6 and 13; 20 is dropped because it is not below the size.
        for (i in 0..(mData.size / rowCount)) {
            val index = i * rowCount
            // Keeps only positions that fall inside the list as it was before any insertion.
            if (index + nativeAfterXRows * gallerySetup.spanSize < mData.size) {
                nativePositions.add(index + nativeAfterXRows * gallerySetup.spanSize)
            }
        }

        // Placeholders are inserted in ascending order. Each position already counts the ad slots
        // before it, so every insertion lands at its final index.
        for (i in 0 until nativePositions.size) {

            // A slot that already holds a placeholder is left as it is, so a position is never
            // filled twice.
            if (mData[nativePositions[i]] !is AdapterWithNative.NativeAdItem) {
                mData.add(nativePositions[i], AdapterWithNative.NativeAdItem())
            }
        }
        // During setAdapter's first call no adapter exists yet. The placeholders are already in
        // mData, and setNative passes the positions later.
        if (findViewById<RecyclerView>(R.id.rvGallery).adapter == null) return

        (findViewById<RecyclerView>(R.id.rvGallery).adapter as AdapterWithNativeGallery).setNativePositions(nativePositions)
    }

    fun removeNativeAds() {
        // Nothing happens when no placeholders were inserted.
        if (nativePositions.size > 0) {
            // Removing from the highest index down keeps the lower indexes valid. Positions [6,
            // 13] remove 13 first, then 6.
            for (i in nativePositions.size - 1 downTo 0) {
                mData.removeAt(nativePositions[i])
            }
            // The adapter holds this same list, so neither counts the removed slots again.
            nativePositions.clear()

            // The adapter is refreshed to match the shortened mData.
            findViewById<RecyclerView>(R.id.rvGallery).adapter?.notifyDataSetChanged()
        }
    }

}

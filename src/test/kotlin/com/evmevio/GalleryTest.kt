/*
 * Drives the app's gallery screens under Robolectric, starting from the home screen's buttons,
 * moving through the photo grid and ending at the screen that the home activity opens with the
 * gallery's result. Tests put small real bitmaps on external storage. For the device gallery they
 * also add rows to an in-memory SQLite table, which MediaStoreStandIn serves under the MediaStore
 * authority so the app's own queries read it. setUp must run before any activity is built: it
 * clears the click guard, grants storage permissions and registers the provider, and tearDown
 * closes that database. Helpers idle the main looper past the click guard before each tap, and
 * read the grid by selecting every photo and copying selectedPaths.
 */
package com.evmevio

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.activities.ApplyFiltersActivity
import com.evmevio.activities.CropAndRotateActivity
import com.evmevio.activities.GalleryActivity
import com.evmevio.activities.MainActivity
import com.evmevio.adapters.AdapterWithNative
import com.example.gallerylibrary.adapter.PhotoAdapterGallery
import com.example.gallerylibrary.helpers.HelperManager
import com.example.gallerylibrary.views.CustomGalleryView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /** The host's media store: one SQLite table of files, queried with the app's own selection and order. */
    class MediaStoreStandIn : ContentProvider() {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, so each test's rows are gone
         * once tearDown closes it. The columns match the ones that row() fills.
         */
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT)")
        }
        override fun onCreate() = true
        /**
         * The projection, selection, arguments and sort order go straight to SQLite, so the app's
         * own WHERE and ORDER BY decide which rows come back and in what order. The uri is
         * ignored, so every MediaStore uri reads this one table.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("files", p, s, a, null, null, o)
        /**
         * Deletes reach the same table, which lets a test count the rows left after the app
         * removes a photo.
         */
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = db.delete("files", s, a)
        /**
         * Inserts and updates change nothing; only row() writes to the table, directly through db.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every file path written into the _data column lies under this external storage root.
     */
    private val ext = Environment.getExternalStorageDirectory()
    private lateinit var media: MediaStoreStandIn
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // The 1500 ms click guard lives in an object, which outlasts a test while the clock restarts.
        HelperManager::class.java.getDeclaredField("mLastClick").apply { isAccessible = true }.set(null, null)
        // Both storage permissions are granted before any screen is built, so no test stops at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registering under MediaStore.AUTHORITY sends content resolver calls for MediaStore uris
        // to this provider for the rest of the test.
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun tearDown() = media.db.close()

    /**
     * The default of 1600 ms moves the clock past the 1500 ms click guard; idle(100) after a tap
     * only runs what the tap posted.
     */
    private fun idle(ms: Long = 1600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Writes a real 40×30 bitmap at quality 90, as JPEG unless told otherwise, after creating any
     * missing parent folders, so the app can decode the file when it loads it.
     */
    private fun image(path: String, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): File {
        val file = File(ext, path).apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
        return file
    }

    /** Adds a file's row to the media store, as the host's scanner does. */
    private fun row(file: File, date: Long, mime: String, type: Int = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
        media.db.insert("files", null, ContentValues().apply {
            put("_data", file.path); put("date_added", date); put("media_type", type); put("mime_type", mime)
            // bucket_id is the parent path's hashCode and the display name is the folder's own
            // name, so files in one directory share a bucket; old.jpg and new.jpg both fall in
            // bucket "Camera".
            put("bucket_id", file.parent!!.hashCode()); put("bucket_display_name", file.parentFile!!.name)
        })
    }

    /** Device photos: two in Camera, one screenshot, plus a GIF and a video that the gallery must leave out. */
    private fun fillMediaStore(): List<File> {
        val old = image("DCIM/Camera/old.jpg").also { row(it, 100, "image/jpeg") }
        val shot = image("Pictures/Screenshots/shot.png", Bitmap.CompressFormat.PNG).also { row(it, 200, "image/png") }
        val new = image("DCIM/Camera/new.jpg").also { row(it, 300, "image/jpeg") }
        // These two rows have no file on disk, so they only exercise how the app's query filters
        // by mime type and media type.
        row(File(ext, "DCIM/Camera/anim.gif"), 400, "image/gif")
        row(File(ext, "DCIM/Camera/clip.mp4"), 500, "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        // The returned list is ordered by date_added, newest first (300, 200, 100), which is the
        // grid order the tests expect.
        return listOf(new, shot, old)
    }

    /** From the home screen, taps the gallery or my-album button and opens the screen it asks for. */
    private fun openFromMain(button: Int, requestCode: Int): GalleryActivity {
        // main is kept in a field so a test can later hand the gallery's result back to it.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.requireViewById<View>(button).performClick()
        // The button must start the gallery for a result; the tests expect request code 8 from the
        // gallery button and 9 from my album.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, started.intent.component!!.className)
        assertEquals(requestCode, started.requestCode)
        // Robolectric does not launch a started intent by itself, so the gallery is built from
        // that intent to receive the same extras.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, started.intent).setup().get()
        idle()
        return gallery
    }

    private fun GalleryActivity.view() = requireViewById<CustomGalleryView>(R.id.cvGallery)
    private fun GalleryActivity.grid() = requireViewById<RecyclerView>(R.id.rvGallery)
    private fun GalleryActivity.adapter() = grid().adapter as PhotoAdapterGallery
    private fun GalleryActivity.click(id: Int) { idle(); requireViewById<View>(id).performClick(); idle(100) }
    private fun GalleryActivity.tap(position: Int) {
        // Clicks the ivPhoto image inside the cell, not the cell itself.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the !! then fails the test.
        idle(); grid().findViewHolderForAdapterPosition(position)!!.itemView.requireViewById<View>(R.id.ivPhoto).performClick(); idle(100)
    }

    /** The photo paths the grid shows, in grid order (ad slots skipped). */
    private fun GalleryActivity.listed(): List<Any> =
        adapter().run { selectAllPhotos(); selectedPaths.also { deselectAllPhotos() } }

    private fun folderNames(g: GalleryActivity): List<String> {
        val folders = g.requireViewById<RecyclerView>(R.id.rvGalleryFolders)
        // Only rows that have a bound view holder can be read, so every folder row must be laid
        // out when this runs.
        return (0 until folders.adapter!!.itemCount).map {
            folders.findViewHolderForAdapterPosition(it)!!.itemView.requireViewById<TextView>(R.id.tvFolderName).text.toString()
        }
    }

    private fun chooseFolder(g: GalleryActivity, position: Int) {
        g.click(R.id.btnMenuGalleryFolders)
        // Clicking a folder row applies that folder; the tests then expect the folder list to be
        // INVISIBLE.
        g.requireViewById<RecyclerView>(R.id.rvGalleryFolders).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle(100)
    }

    // Job 4: gallery button -> MediaStore JPEG/PNG images, 4 columns, newest first -> tap -> Crop & rotate.
    @Test
    fun galleryListsDeviceImagesAndATapOpensCrop() {
        // photos is newest first, so photos[1] is the screenshot.
        val photos = fillMediaStore().map { it.path }
        val gallery = openFromMain(R.id.gallery, 8)
        assertEquals(View.VISIBLE, gallery.view().visibility)
        assertEquals(4, (gallery.grid().layoutManager as GridLayoutManager).spanCount)
        assertEquals(photos, gallery.listed())

        gallery.tap(1)
        assertTrue(gallery.isFinishing)
        val result = shadowOf(gallery).resultIntent
        assertEquals(photos[1], result.getStringExtra("resultPath"))
        // Robolectric does not deliver activity results itself, so the gallery's result is passed
        // to main, which should then start Crop and rotate with the path under flag_crop.
        shadowOf(main).receiveResult(gallery.intent, shadowOf(gallery).resultCode, result)
        val crop = shadowOf(main).nextStartedActivity
        assertEquals(CropAndRotateActivity::class.java.name, crop.component!!.className)
        assertEquals(photos[1], crop.getStringExtra(main.getString(R.string.flag_crop)))
    }

    // Rule: the folder menu ("All photos" first) shows only the chosen folder's photos; "All photos" brings all back.
    @Test
    fun folderMenuFiltersByFolder() {
        // Destructured newest first: new (300), shot (200), old (100).
        val (new, shot, old) = fillMediaStore().map { it.path }
        val gallery = openFromMain(R.id.gallery, 8)
        gallery.click(R.id.btnMenuGalleryFolders)
        assertEquals(listOf("All photos", "Camera", "Screenshots"), folderNames(gallery))
        // Tapping the empty area beside the folder menu closes it, and chooseFolder then opens it
        // again.
        gallery.click(R.id.clRightEmptyHolderOfGalleryFolder)

        // Position 2 is Screenshots, after All photos and Camera.
        chooseFolder(gallery, 2)
        assertEquals(listOf(shot), gallery.listed())
        assertEquals("Screenshots", gallery.requireViewById<TextView>(R.id.tvSelectedFolderName).text.toString())
        assertEquals(View.INVISIBLE, gallery.requireViewById<View>(R.id.rvGalleryFolders).visibility)
        chooseFolder(gallery, 1)
        assertEquals(listOf(new, old), gallery.listed())
        chooseFolder(gallery, 0)
        assertEquals(listOf(new, shot, old), gallery.listed())
        assertEquals("All photos", gallery.requireViewById<TextView>(R.id.tvSelectedFolderName).text.toString())
    }

    // Job 5: my album lists Pictures/<app name>; one selection at most; delete (toast, dialog); confirm -> Apply filters.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun myAlbumSelectsDeletesAndConfirms() {
        // My album is read from this folder on disk; this test adds no media store rows.
        val album = "Pictures/" + app.getString(R.string.app_name)
        // The last-modified times are 1,000,000 ms and 2,000,000 ms. Later steps expect position 0
        // to be new.png, so the album lists the newest file first.
        val old = image("$album/old.jpg").apply { setLastModified(1_000_000) }
        val new = image("$album/new.png", Bitmap.CompressFormat.PNG).apply { setLastModified(2_000_000) }
        // A non-image file in the same folder; the expected count of 2 shows the album skips it.
        File(ext, "$album/notes.txt").writeText("not an image")
        val gallery = openFromMain(R.id.myAlbum, 9)
        assertEquals(2, gallery.adapter().itemCount)

        gallery.click(R.id.btnDeletePhotos)
        assertEquals("Select a photo first.", ShadowToast.getTextOfLatestToast())
        gallery.tap(0)
        // After tap(0) selects new.png, tapping a second photo only shows the limit toast and
        // keeps the first selection.
        gallery.tap(1)
        assertEquals("Maximum number of selected photos: 1", ShadowToast.getTextOfLatestToast())
        gallery.click(R.id.btnDeletePhotos)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete the selected file?", shadowOf(dialog).message.toString())
        // Confirming deletes the one selected file, new.png, and idle(100) lets the deletion
        // finish before the checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        assertFalse(new.exists())
        assertTrue(old.exists())
        assertEquals(1, gallery.adapter().itemCount)

        // After the delete, the only cell left is old.jpg.
        gallery.tap(0)
        gallery.click(R.id.btnConfirmSelectedPhotos)
        val result = shadowOf(gallery).resultIntent
        assertEquals(old.path, result.getStringExtra("resultPath"))
        shadowOf(main).receiveResult(gallery.intent, shadowOf(gallery).resultCode, result)
        val filters = shadowOf(main).nextStartedActivity
        assertEquals(ApplyFiltersActivity::class.java.name, filters.component!!.className)
        assertTrue(filters.getBooleanExtra(main.getString(R.string.flag_my_album), false))
        // The home screen loaded the chosen file into mSaver; its width of 40 matches what image()
        // wrote.
        assertEquals(40, MainActivity.mSaver.croppedBitmap.width)

        // A chosen file that is gone by now: told so, and no screen opens.
        old.delete()
        // A RESULT_OK intent is built by hand to replay the same path after the file has been
        // deleted.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().putExtra("resultPath", old.path))
        assertEquals(app.getString(R.string.image_not_loaded), ShadowToast.getTextOfLatestToast())
        // nextStartedActivity takes activities off a queue, so this only sees what main started
        // after the earlier Apply filters intent was taken.
        assertFalse(shadowOf(main).nextStartedActivity.component!!.className == ApplyFiltersActivity::class.java.name)
    }

    // Job 14 and the delete rule: the ad slot comes after three full rows; removeNativeAds() empties
    // the ad slots; deleteOnClick removes file, row and cell.
    @Test
    fun hostCallsRemoveAdSlotsAndDeleteOnePhoto() {
        // 13 photos dated 100 to 1300. After reversed(), photos[0] is p13, the newest, which
        // matches grid order.
        val photos = (1..13).map { image("DCIM/Camera/p$it.jpg").also { f -> row(f, it * 100L, "image/jpeg") } }.reversed()
        val gallery = openFromMain(R.id.gallery, 8)
        val adapter = gallery.adapter()
        // 13 photos plus one ad slot gives 14 items.
        assertEquals(14, adapter.itemCount)
        // With 4 columns, three full rows are 12 cells, so the only ad sits at index 12 and the
        // thirteenth photo follows it.
        assertEquals(listOf(12), (0 until 14).filter { adapter.getItemViewType(it) == AdapterWithNative.AD })
        gallery.view().removeNativeAds()
        assertEquals(13, adapter.itemCount)
        assertTrue((0 until 13).none { adapter.getItemViewType(it) == AdapterWithNative.AD })

        // With false there is no dialog: the file, its media store row (leaving 12) and its cell
        // are all removed at once.
        gallery.view().deleteOnClick(0, false)
        assertFalse(photos[0].exists())
        assertEquals(photos.drop(1).map { it.path }, gallery.listed())
        assertEquals(12L, DatabaseUtils.queryNumEntries(media.db, "files"))

        gallery.view().deleteOnClick(0, true)
        // The negative button cancels, so the file must still exist.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(photos[1].exists())
        gallery.view().deleteOnClick(0, true)
        // The positive button deletes; idle(100) runs the posted removal before the grid is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        assertFalse(photos[1].exists())
        assertEquals(photos.drop(2).map { it.path }, gallery.listed())
    }
}

/*
 * Tests the home screen under Robolectric: the start overlay and fonts, the two link buttons and
 * their shared click guard, and the camera flow with each runtime permission branch. Tests build
 * MainActivity, mostly through home(), which waits until the loading overlay is gone, and press
 * buttons through tap(), which first idles 1600 ms so the 1500 ms guard has passed. Robolectric
 * answers neither permission requests nor activity results, so tests feed them back by hand with
 * onRequestPermissionsResult and receiveResult. Dialogs are read and confirmed through
 * ShadowDialog. The capture intent only resolves after resolveCamera registers an activity for it.
 */
package com.evmevio

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.evmevio.activities.CropAndRotateActivity
import com.evmevio.activities.MainActivity
import com.evmevio.activities.MainActivity.Companion as M
import com.google.android.gms.ads.AdView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Native graphics mode makes bitmaps real, so the JPEG written during the camera test decodes to
 * 40×30 on the crop screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    // FileProvider keeps its paths in a static map; Robolectric reuses the sandbox across tests, so
    // the map would still point at an earlier test's external-files dir.
    @Before
    fun clearFileProviderPaths() {
        // Reflection reaches the private static field; clearing it makes FileProvider build its
        // paths again for this test's context.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as HashMap<*, *>).clear()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The home screen once the start overlay has gone (a user can't tap through it). */
    private fun home(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits the configured maximum loading time plus 100 ms, which is past the moment the
        // overlay is removed.
        idle(activity.resources.getInteger(R.integer.loadingScreenMaxWaitTimeMillis) + 100L)
        return activity
    }

    /** Taps a button after the shared 1500 ms guard. */
    private fun tap(activity: Activity, id: Int) {
        idle(1600)
        activity.findViewById<View>(id)!!.performClick()
    }

    private fun dialogMessage(): String {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // android.R.id.message is the standard AlertDialog message view.
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    private fun clickDialogButton() {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1)!!.performClick()
        idle(0) // the dialog posts its button's listener
    }

    private fun resolveCamera(activity: Activity) {
        // The package and class names only label the entry that lets the shadow package manager
        // resolve ACTION_IMAGE_CAPTURE.
        val camera = ActivityInfo().apply {
            name = "com.android.camera.Camera"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.camera" }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply { activityInfo = camera })
    }

    /**
     * Sets what shouldShowRequestPermissionRationale returns for one permission. The tests use it
     * to choose between the explanation dialog and the dialog that leads to settings.
     */
    private fun rationale(activity: Activity, permission: String, due: Boolean) =
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, due)

    // Job 1: fonts from assets, the loading overlay counting up then gone, the logo for the unfilled native ad, the banner.
    @Test
    fun startShowsHomeWithLoadingOverlay() {
        val fonts = listOf(M::mOswaldBold, M::mOswaldMedium, M::mOswaldRegular, M::mAmatic, M::mCinzel,
            M::mIndieFlower, M::mLobster, M::mMontserrat, M::mOpenSans, M::mPlayfair, M::mRoboto)
        // The companion font fields are nulled first, so finding them non-null after setup shows
        // that starting the activity loaded them.
        fonts.forEach { it.set(null) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fonts.forEach { assertNotNull(it.name, it.get()) }

        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // content holds two children: the home layout and the loading overlay on top of it.
        assertEquals(2, content.childCount)
        val progress = activity.findViewById<TextView>(R.id.progres)!!
        assertEquals("0/100%", progress.text.toString())
        val wait = activity.resources.getInteger(R.integer.loadingScreenMaxWaitTimeMillis).toLong()
        idle(wait / 2)
        // Progress grows with time: half the wait gives 50/100%.
        assertEquals("50/100%", progress.text.toString())
        // At wait minus 400 ms the text already reads 100/100% but the overlay stays. 500 ms
        // later, at wait plus 100, it has been removed.
        idle(wait / 2 - 400)
        assertEquals("100/100%", progress.text.toString())
        assertEquals(2, content.childCount)
        idle(500)
        assertEquals(1, content.childCount)
        assertNull(activity.findViewById(R.id.progres))

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logo)!!.visibility)
        val nativeContainer = activity.findViewById<ViewGroup>(R.id.nativeContainer)!!
        // No native ad fills in the test, so the container stays INVISIBLE and empty while the
        // logo shows.
        assertEquals(View.INVISIBLE, nativeContainer.visibility)
        assertEquals(0, nativeContainer.childCount)
        assertTrue(activity.findViewById<View>(R.id.adView)!! is AdView)
    }

    // Job 2: privacy policy (underlined) and more apps open their URLs, one tap per 1500 ms across both.
    @Test
    fun privacyPolicyAndMoreAppsOpenTheirUrls() {
        val activity = home()
        val started = shadowOf(activity)
        val policy = activity.findViewById<TextView>(R.id.privacyPolicy)!!
        // Checks the underline bit in the text view's paint flags.
        assertTrue(policy.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)

        policy.performClick()
        val view = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(activity.getString(R.string.privacy_policy_url), view.dataString)

        // 1400 ms after the policy tap is still inside the guard, so the more-apps click starts
        // nothing; 200 ms more makes 1600 and passes it.
        idle(1400)
        activity.findViewById<View>(R.id.moreApps)!!.performClick()
        assertNull(started.nextStartedActivity)
        idle(200)
        activity.findViewById<View>(R.id.moreApps)!!.performClick()
        val more = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, more.action)
        assertEquals(activity.getString(R.string.more_apps_url), more.dataString)
        // The guard is shared, so a policy tap right after the more-apps tap is also ignored.
        policy.performClick()
        assertNull(started.nextStartedActivity)
    }

    // Job 3: camera: permissions asked, capture into a FileProvider file under Pictures, RESULT_OK opens Crop & rotate on it.
    @Test
    fun cameraPhotoOpensCropAndRotate() {
        val activity = home()
        resolveCamera(activity)
        // Neither permission is granted yet, so the first tap asks for both under request code 13.
        tap(activity, R.id.camera)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(13, request.requestCode)
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, CAMERA), request.requestedPermissions.toList())
        // Granting in the shadow before the callback keeps later permission checks consistent with
        // the granted result.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        activity.onRequestPermissionsResult(13, request.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))

        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, capture.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The write-uri flag lets the camera app write into the FileProvider uri.
        assertTrue(capture.intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        val uri = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.evmevio.provider", uri.authority)
        // single() also asserts that exactly one file was created for the capture.
        val file = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        assertTrue(file.name.startsWith("JPEG_") && file.name.endsWith(".jpg"))

        assertEquals(FileProvider.getUriForFile(activity, "com.evmevio.provider", file), uri)
        // stands in for the camera app: writes its photo into that file
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The data intent is null, so Crop and rotate must take its path from the file created
        // before capture.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)

        val crop = shadowOf(activity).nextStartedActivity
        assertEquals(CropAndRotateActivity::class.java.name, crop.component!!.className)
        assertEquals(file.absolutePath, crop.getStringExtra(activity.getString(R.string.flag_crop)))
        val cropScreen = Robolectric.buildActivity(CropAndRotateActivity::class.java, crop).setup().get()
        val shown = cropScreen.findViewById<ImageView>(R.id.cropImageView)!!.drawable as BitmapDrawable
        assertEquals(40, shown.bitmap.width)
        assertEquals(30, shown.bitmap.height)
    }

    // Rule: checkPermissionCamera with both permissions missing: rationale -> explanation, refused for good -> settings, granted -> camera.
    @Test
    fun cameraPermissionBranchesForBoth() {
        val activity = home()
        resolveCamera(activity)
        // With rationale due for both permissions, the tap shows the explanation dialog and
        // requests nothing until its button is pressed.
        rationale(activity, WRITE_EXTERNAL_STORAGE, true)
        rationale(activity, CAMERA, true)
        tap(activity, R.id.camera)
        assertEquals(activity.getString(R.string.permission_read_external_storage_and_camera), dialogMessage())
        assertNull(shadowOf(activity).lastRequestedPermission)
        clickDialogButton()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(13, request.requestCode)
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, CAMERA), request.requestedPermissions.toList())

        // Once the rationale is no longer due, a denial is treated as final, so the app shows the
        // denied dialog that leads to app settings.
        rationale(activity, WRITE_EXTERNAL_STORAGE, false)
        rationale(activity, CAMERA, false)
        activity.onRequestPermissionsResult(13, request.requestedPermissions,
            intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permission_read_external_storage_and_camera_denied), dialogMessage())
        clickDialogButton()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(13, settings.requestCode)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        // The settings intent targets this app through a package: uri.
        assertEquals("package:com.evmevio", settings.intent.dataString)

        // With both permissions granted, a tap goes straight to the capture intent with code 7.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        tap(activity, R.id.camera)
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, capture.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
    }

    // Rule: checkPermissionCamera with one permission missing (camera: codes 1/3; storage: 14/15).
    @Test
    fun cameraPermissionBranchesForOne() {
        val activity = home()
        // When only the camera permission is missing, requests use code 1 and settings code 3;
        // when only storage is missing, they use 14 and 15.
        oneMissing(activity, CAMERA, WRITE_EXTERNAL_STORAGE, R.string.permission_camera,
            R.string.permission_camera_denied, 1, 3)
        oneMissing(activity, WRITE_EXTERNAL_STORAGE, CAMERA, R.string.permission_read_external_storage,
            R.string.permission_read_external_storage_denied, 14, 15)
    }

    /**
     * Runs twice on the same activity, and each call sets both permissions explicitly, so the
     * first call's grant and denial do not carry into the second.
     */
    private fun oneMissing(activity: MainActivity, missing: String, granted: String, ask: Int, denied: Int,
                           code: Int, settingsCode: Int) {
        shadowOf(activity.application).grantPermissions(granted)
        shadowOf(activity.application).denyPermissions(missing)
        rationale(activity, missing, true)
        tap(activity, R.id.camera)
        assertEquals(activity.getString(ask), dialogMessage())
        clickDialogButton()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(code, request.requestCode)
        assertEquals(listOf(missing), request.requestedPermissions.toList())

        rationale(activity, missing, false)
        // Only the missing permission appears in the request and its result.
        activity.onRequestPermissionsResult(code, arrayOf(missing), intArrayOf(PERMISSION_DENIED))
        assertEquals(activity.getString(denied), dialogMessage())
        clickDialogButton()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(settingsCode, settings.requestCode)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
    }
}

/*
 * Robolectric tests for the later screens: the colour picker and its saved history, drawing,
 * filters, sharing, and BitmapSaver's layer merge. Most tests fill the shared mSaver with an
 * orange photo of side w and transparent layers, start a screen with setup and drive it through
 * clicks, seek bars and dispatched touches. Results are read from mSaver, Pref, the started
 * intents and bitmap pixels. Colours are compared channel by channel with a tolerance where
 * filtering, blending or JPEG moves them slightly.
 */
package com.evmevio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.activities.*
import com.evmevio.activities.MainActivity.Companion.mSaver
import com.evmevio.adapters.FiltersAdapter
import com.evmevio.custom.DrawEraseView
import com.evmevio.helpers.BitmapSaver
import com.evmevio.helpers.Pref
import com.skydoves.colorpickerview.ColorPickerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FinishingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Screen width less 16 dp; at 1080 px and density 2.625 that is 1080 − 42 = 1038.
     */
    private val w = app.resources.displayMetrics.let { it.widthPixels - (16 * it.density).toInt() }
    private val orange = Color.rgb(200, 100, 50)
    /**
     * Both keys are read from resources on each use.
     */
    private val historyKey get() = app.getString(R.string.key_color_history)
    private val picked get() = app.getString(R.string.flag_color_picked)

    private fun square(color: Int, size: Int = w) =
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    // mSaver as Crop, Stickers, Frames and Text leave it: the photo and three transparent layers.
    private fun fillSaver() = mSaver.apply {
        // mSaver lives on MainActivity's companion and outlasts each test, so its bitmaps are
        // released before new ones are set.
        releaseBitmaps()
        setCroppedBitmap(square(orange), w)
        setStickerBitmap(square(0)); setFrameBitmap(square(0)); setTextBitmap(square(0))
    }

    private fun <A : Activity> start(c: Class<A>, i: Intent = Intent(app, c)) = Robolectric.buildActivity(c, i).setup().get()
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun Activity.click(id: Int) = v<View>(id).performClick()
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * The default 2000 ms is past the 1500 ms click guard, so a following click is let through.
     */
    private fun idle(ms: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    private fun tap(v: View, x: Float, y: Float) { touch(v, ACTION_DOWN, x, y); touch(v, ACTION_UP, x, y); idle(100) }
    private fun item(rv: RecyclerView, p: Int): RecyclerView.ViewHolder {
        rv.scrollToPosition(p); idle(100)
        return rv.findViewHolderForAdapterPosition(p)!!
    }
    private fun shown(iv: ImageView) = (iv.drawable as BitmapDrawable).bitmap
    private fun near(expected: Int, actual: Int, tol: Int) =
        listOf(0, 8, 16, 24).all { abs((expected shr it and 255) - (actual shr it and 255)) <= tol }
    private fun stop(bar: SeekBar, progress: Int) {
        bar.progress = progress
        // Setting progress only fires onProgressChanged, so the stop callback is called by hand,
        // as a finger's lift would call it.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
    }
    private fun done(picker: Activity): Intent {
        picker.click(R.id.doneBtn)
        // The picker must end with RESULT_OK and be finishing; its data intent is returned.
        assertTrue(shadowOf(picker).resultCode == Activity.RESULT_OK && picker.isFinishing)
        return shadowOf(picker).resultIntent
    }
    private fun pickWheel(picker: Activity): Int {
        val wheel = picker.v<ColorPickerView>(R.id.colorPickerPick)
        idle(100)
        // Idles first so the wheel has its size, then taps 85% across and halfway down.
        tap(wheel, wheel.width * 0.85f, wheel.height * 0.5f)
        return wheel.color
    }

    // Job 10: from Draw (code 11): history shown, switcher swaps the palette, wheel pick returned and saved first.
    @Test
    fun colourPicker() {
        fillSaver()
        // Two colours are in the history before the picker opens, and the list is expected to show
        // both.
        Pref.init(app); Pref.setIntArray(historyKey, arrayListOf(Color.RED, Color.GREEN))
        val draw = start(DrawActivity::class.java)
        draw.click(R.id.colorPicker)
        val request = shadowOf(draw).nextStartedActivityForResult
        assertEquals(11, request.requestCode)
        // Robolectric doesn't start the picker, so it is started here from Draw's own request
        // intent.
        val picker = start(ColorPickerActivity::class.java, request.intent)
        assertEquals(2, picker.v<RecyclerView>(R.id.historyRecycler).adapter!!.itemCount)

        val first = pickWheel(picker)
        val switch = picker.v<ImageView>(R.id.switchWheel)
        switch.performClick()
        assertEquals(R.drawable.color_picker_swicher_2, shadowOf(switch.drawable).createdFromResId)
        val colour = pickWheel(picker)
        // The switcher changes the palette, so the same tap gives a different colour, and it is
        // fully opaque.
        assertTrue(colour != first && Color.alpha(colour) == 255)
        assertEquals(colour, done(picker).getIntExtra(picked, 0))
        assertEquals(listOf(colour, Color.RED, Color.GREEN), Pref.getIntArray(historyKey))
    }

    // Rule: the history keeps the picked colour first, once, and holds at most 21 colours.
    @Test
    fun colourHistoryOrderAndLength() {
        // 21 distinct colours, rgb(0..20, 0, 0), fill the history before the first pick.
        val old = (0..20).map { Color.rgb(it, 0, 0) }
        Pref.init(app); Pref.setIntArray(historyKey, ArrayList(old))
        val p1 = start(ColorPickerActivity::class.java)
        val w1 = pickWheel(p1); done(p1)
        // The new colour goes first and old[20] is dropped, so the history holds 21.
        assertEquals(listOf(w1) + old.take(20), Pref.getIntArray(historyKey))

        val p2 = start(ColorPickerActivity::class.java)
        // Row 3 of [w1, old0, old1, old2, …] is old[2].
        item(p2.v(R.id.historyRecycler), 3).itemView.performClick()
        assertEquals(old[2], done(p2).getIntExtra(picked, 0))
        // Expected: old[2] first and only once, then w1, old[0], old[1], old[3] to old[18];
        // old[19] is gone.
        assertEquals(listOf(old[2], w1, old[0], old[1]) + old.subList(3, 19), Pref.getIntArray(historyKey))
    }

    // Job 11: picked colour, largest brush, half strength; hard and soft largest eraser; Next stores the layer.
    @Test
    fun draw() {
        fillSaver()
        val draw = start(DrawActivity::class.java)
        val view = draw.v<FrameLayout>(R.id.drawEraseContainer).getChildAt(0) as DrawEraseView
        draw.click(R.id.colorPicker)
        val request = shadowOf(draw).nextStartedActivityForResult
        shadowOf(draw).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(picked, Color.RED))
        // Position 5 of the brush list, the largest brush, and below the bar at 128 for half
        // strength.
        item(draw.v(R.id.drawRecyclerView), 5).itemView.performClick()
        stop(draw.v(R.id.transparencyColor), 128)

        touch(view, ACTION_DOWN, 40f, 100f)
        for (x in 60..260 step 20) touch(view, ACTION_MOVE, x.toFloat(), 100f)
        touch(view, ACTION_UP, 260f, 100f)
        val layer = view.returnBitmap()
        val red = Color.argb(128, 255, 0, 0)
        assertEquals(red, layer.getPixel(150, 100))
        // y = 112 is 12 px off the line, inside the 30 px brush's 15 px half width; y = 130 is 30
        // px off, outside it.
        assertTrue(Color.alpha(layer.getPixel(150, 112)) > 0)   // the 30 px brush
        assertEquals(0, layer.getPixel(150, 130))

        draw.click(R.id.eraseButtonNotSelected)
        item(draw.v(R.id.eraseRecyclerView), 5).itemView.performClick()
        tap(view, 80f, 100f)
        // Both (80, 100) and (80, 110) lie within 15 px of the tap, so both must be clear.
        assertEquals(0, layer.getPixel(80, 100) or layer.getPixel(80, 110))   // the 30 px eraser
        stop(draw.v(R.id.transparencyEraser), 50)
        tap(view, 220f, 100f)
        // At eraser strength 50 the erase is partial, so the drawn alpha of 128 drops to somewhere
        // in 1..127.
        assertTrue(Color.alpha(layer.getPixel(220, 100)) in 1..127)

        idle()
        draw.click(R.id.nextFilter)
        assertEquals(ApplyFiltersActivity::class.java.name, next(draw).component!!.className)
        assertEquals(red, mSaver.getForFilterB().getPixel(150, 100))
        assertEquals(0, mSaver.getForFilterB().getPixel(80, 100))
    }

    private fun filters(a: ApplyFiltersActivity = start(ApplyFiltersActivity::class.java)): ApplyFiltersActivity {
        val holder = a.v<View>(R.id.progressHolder)
        var n = 0
        // Previews are built off the main thread, so the loop sleeps real time and idles the
        // looper to deliver them: 2400 tries at 25 ms waits about 60 s.
        while (holder.visibility == View.VISIBLE && n++ < 2400) { Thread.sleep(25); idle(10) }
        assertEquals("previews ready", View.INVISIBLE, holder.visibility)
        return a
    }
    // Taps the preview at p: its centre colour, and the photo's centre colour shown after.
    private fun pick(a: Activity, p: Int): Pair<Int, Int> {
        val h = item(a.v(R.id.filterRecyclerView), p) as FiltersAdapter.MyViewHolder
        // mFilterView is both what is tapped and the preview image whose centre is read.
        h.mFilterView.performClick()
        val preview = shown(h.mFilterView).let { it.getPixel(it.width / 2, it.height / 2) }
        return preview to shown(a.v(R.id.imageViewFilterNew)).getPixel(w / 2, w / 2)
    }

    // Job 12: 35 previews between ad slots; a tap filters the photo, the bar sets its strength, Next merges.
    @Test
    fun applyFilters() {
        // A single green pixel at (5, 5) in the drawing layer shows later that the drawing is
        // merged on top.
        fillSaver().setDrawEraseBitmap(square(0).apply { setPixel(5, 5, Color.GREEN) })
        val a = filters()
        // 35 filter previews plus 6 ad slots.
        assertEquals(35 + 6, a.v<RecyclerView>(R.id.filterRecyclerView).adapter!!.itemCount)
        assertTrue(near(Color.rgb(118, 118, 118), pick(a, 31).second, 2))    // grayscale
        a.v<SeekBar>(R.id.opacity).progress = 100
        assertEquals(100, a.v<ImageView>(R.id.imageViewFilterNew).imageAlpha)

        idle()
        a.click(R.id.nextShare)
        assertEquals(ShareActivity::class.java.name, next(a).component!!.className)
        val merged = mSaver.getForShare()
        // Expected: the filtered grey 118 at opacity 100/255 over the orange photo. Red 118·0.392
        // + 200·0.608 ≈ 168, green ≈ 107, blue ≈ 77.
        assertTrue(near(Color.rgb(168, 107, 77), merged.getPixel(w / 2, w / 2), 3))
        assertEquals(Color.GREEN, merged.getPixel(5, 5))
    }

    // Issue 6: with no ad loaded, the first three previews and the sepia one apply the filter each shows.
    @Test
    fun filterTapAppliesTheFilterItShows() {
        fillSaver()
        val a = filters()
        val picks = listOf(0, 1, 2, 30).associateWith { pick(a, it) }
        // Tolerance 17 allows for the preview being filtered at its own smaller size.
        picks.forEach { (p, r) -> assertTrue("position $p", near(r.first, r.second, 17)) }
        assertTrue(near(Color.rgb(165, 147, 114), picks[30]!!.second, 2))    // sepia
    }

    // Rule: leaving the screen and coming back before the previews are built is no crash.
    @Test
    fun resumeBeforePreviews() {
        fillSaver()
        val gate = CountDownLatch(1)
        AsyncTask.execute { gate.await() }    // the previews' task queues behind this one
        val screen = Robolectric.buildActivity(ApplyFiltersActivity::class.java).setup()
        // Pausing and resuming while the preview task is still blocked; the latch is released only
        // afterwards.
        screen.pause().resume()
        gate.countDown()
        assertEquals(35 + 6, filters(screen.get()).v<RecyclerView>(R.id.filterRecyclerView).adapter!!.itemCount)
    }

    private fun share(): ShareActivity {
        MainActivity.appName = app.getString(R.string.app_name)    // as MainActivity leaves it
        // Clears earlier tests' files so the single() lookups find only this test's output.
        File(Environment.getExternalStorageDirectory(), "Pictures").deleteRecursively()
        // A solid blue filter layer over transparent layers makes the merged centre blue.
        fillSaver().apply { setDrawEraseBitmap(square(0)); setFilterBitmap(square(Color.BLUE)) }
        return start(ShareActivity::class.java)
    }

    // Job 13: merged image shown; Save (and its failure), Share through the FileProvider, back removes the file.
    @Test
    fun shareSaveAndBack() {
        val a = share()
        assertEquals(Color.BLUE, shown(a.v(R.id.editedShare)).getPixel(w / 2, w / 2))
        val dir = File(Environment.getExternalStorageDirectory(), "Pictures/" + app.getString(R.string.app_name))
        a.click(R.id.saveBtn)
        assertEquals("Image saved!", ShadowToast.getTextOfLatestToast())
        val saved = dir.listFiles()!!.single { it.name.startsWith("PES_") && it.name.endsWith(".jpg") }
        val jpeg = saved.inputStream().use { BitmapFactory.decodeStream(it) }
        assertTrue(jpeg.width == w && near(Color.BLUE, jpeg.getPixel(w / 2, w / 2), 8))
        // A plain file takes the folder's name, so the save has nowhere to write and "Image not
        // saved!" is expected.
        dir.deleteRecursively(); dir.writeText("not a folder")
        a.click(R.id.saveBtn)
        assertEquals("Image not saved!", ShadowToast.getTextOfLatestToast())
        dir.delete()

        idle()
        a.click(R.id.shareBtn)
        val chooser = next(a)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps an ACTION_SEND that grants read permission on the stream's URI.
        assertTrue(send.action == Intent.ACTION_SEND && send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val tmp = dir.listFiles()!!.single { it.name.startsWith("PES_Share") }
        assertEquals("content" to "com.evmevio.provider", uri.scheme to uri.authority)
        // The URI's path ends with the name of the PES_Share temporary file, and back is expected
        // to delete that file.
        assertTrue(uri.path!!.endsWith("/" + tmp.name))
        a.onBackPressed()
        assertFalse(tmp.exists())
    }

    // Job 13: Home releases the bitmaps and reopens MainActivity without the start ad.
    @Test
    fun shareHome() {
        val a = share()
        val photo = mSaver.croppedBitmap
        idle()
        a.click(R.id.returnHome)
        // The old photo is recycled, and croppedBitmap is replaced by a bitmap 1 px wide.
        assertTrue(photo.isRecycled && mSaver.croppedBitmap.width == 1)
        val home = next(a)
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // The MainActivity started from this intent has no progres view.
        assertNull(start(MainActivity::class.java, home).findViewById<View>(R.id.progres))
    }

    // Rule: getForShare lays the filtered photo at the bottom, then sticker, frame, text, drawing.
    @Test
    fun layerOrder() {
        val colours = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA)
        fun layer(from: Int) = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply {
            // Columns from..7 take colours[from] and the rest stay transparent, so column k shows
            // the topmost layer that reaches it.
            for (x in from until 8) for (y in 0 until 8) setPixel(x, y, colours[from])
        }
        val saver = BitmapSaver()
        saver.setCroppedBitmap(square(Color.GRAY, 8), 8)
        saver.setFilterBitmap(layer(0))
        saver.setStickerBitmap(layer(1)); saver.setFrameBitmap(layer(2))
        saver.setTextBitmap(layer(3)); saver.setDrawEraseBitmap(layer(4))
        val share = saver.getForShare()
        // Column 0 is only in the filter layer, giving red; columns 1 to 3 show green, blue and
        // cyan, the layer each column first enters; columns 4 and 5 show the drawing's magenta.
        // The grey photo never shows.
        assertEquals(colours + Color.MAGENTA, (0..5).map { share.getPixel(it, 4) })
    }
}

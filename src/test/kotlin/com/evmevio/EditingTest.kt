/*
 * Robolectric tests that drive the editing screens, from crop and rotate through stickers, frames
 * and text, and check what each one leaves. Tests that open a later screen first put plain 300 px
 * bitmaps into MainActivity.mSaver. The screen is then opened with setup, and the paused main
 * looper is idled so posted work has run. Input goes in through performClick, seek bar progress,
 * IME actions and MotionEvents sent from a parent view. Each result is read back from mSaver's
 * layer getters, the next started activity, toasts and real bitmap pixels.
 */
package com.evmevio

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.*
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.activities.*
import com.evmevio.adapters.ColorAdapter
import com.evmevio.custom.sticker.*
import com.evmevio.models.StickerFrame
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * NATIVE graphics mode makes Bitmap and Canvas do real pixel work, which every getPixel check
 * below depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditingTest {

    /**
     * Moves the paused main looper's clock forward by ms and runs whatever falls due; with 0 it
     * runs only what is already queued.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setup takes the activity through create, start, resume and visible; the idle after it runs
     * work those steps posted before the test reads any view.
     */
    private fun <T : Activity> open(c: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), c)): T =
        Robolectric.buildActivity(c, intent).setup().get().also { idle() }

    /**
     * Transparent ARGB bitmap, w wide and always 300 tall, so the default is a 300 × 300 square.
     */
    private fun empty(w: Int = 300) = Bitmap.createBitmap(w, 300, Bitmap.Config.ARGB_8888)

    // mSaver as Crop & rotate (and the screens before this one) leave it.
    private fun cropped() {
        MainActivity.mSaver.setCroppedBitmap(empty().apply { eraseColor(Color.GREEN) }, 304)
        MainActivity.mSaver.setStickerBitmap(empty())
    }

    /**
     * The !! fails at the lookup itself when the screen has no such view, rather than later at
     * some use of it.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    private fun click(a: Activity, id: Int) = a.v<View>(id).performClick()

    // Next, past the 1500 ms double-click guard: the screen it opens.
    private fun next(a: Activity, id: Int): String {
        idle(2000)
        click(a, id)
        // nextStartedActivity takes the intent off the shadow's queue, so each call reads the
        // activity this click started; when the click starts nothing, the !! fails.
        return shadowOf(a).nextStartedActivity.component!!.className
    }

    /**
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, so the list is
     * scrolled and idled first, then the row's view is returned.
     */
    private fun item(a: Activity, list: Int, i: Int): View {
        val rv = a.v<RecyclerView>(list)
        rv.scrollToPosition(i)
        idle()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Seeds mSaver as the earlier screens would, then returns the sticker screen together with the
     * FrameLayout that stickers are added to.
     */
    private fun stickerScreen(): Pair<Activity, FrameLayout> {
        cropped()
        val a = open(SelectStickerActivity::class.java)
        return a to a.v(R.id.canvasSticker)
    }

    /**
     * Idles after the tap so the new sticker is added and laid out before the caller reads the
     * canvas children.
     */
    private fun addSticker(a: Activity, i: Int) = item(a, R.id.stickerRecyclerView, i).performClick().also { idle() }

    /**
     * The tests commit text through the IME Done action, as the keyboard would send it, and never
     * through a button.
     */
    private fun done(edit: EditText, text: String) {
        edit.setText(text)
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * A sticker's handles are found by tag strings such as "mMirror" or "mDelete", not by ids.
     */
    private fun handle(v: View, tag: String) = v.findViewWithTag<View>(tag)!!.performClick()

    /**
     * Resource entry name such as "sticker_1", so lists are compared by readable names and not
     * generated ids.
     */
    private fun name(a: Activity, id: Int) = a.resources.getResourceEntryName(id)

    private fun pixels(image: ImageView) = (image.drawable as BitmapDrawable).bitmap

    private fun alphaAt(b: Bitmap, x: Int, y: Int) = Color.alpha(b.getPixel(x, y))

    // A finger down on `target` at x, y, moved by dx, dy, lifted; `root` dispatches it.
    private fun stroke(root: View, target: View, x: Float, y: Float, dx: Float, dy: Float) {
        // The offset between root and target in window coordinates turns x, y from the target's
        // own space into root's. Example: target at (50, 80), root at (0, 24) gives offsets 50 and
        // 56.
        val r = IntArray(2).also { root.getLocationInWindow(it) }
        val t = IntArray(2).also { target.getLocationInWindow(it) }
        // d is 0 for the down and 1 for the move and up, so the finger goes down at (x, y) and
        // lifts at (x + dx, y + dy) after a single move.
        for ((action, d) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            val e = MotionEvent.obtain(0, 0, action, t[0] - r[0] + x + d * dx, t[1] - r[1] + y + d * dy, 0)
            root.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    // Job 6: load, rotate left and right; Next hands the square, turned crop to mSaver.
    @Test
    fun cropAndRotate() {
        // The photo is 400 × 300, red in its top 150 rows and blue below; its path reaches the
        // screen in the flag_crop extra.
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.png")
        file.parentFile!!.mkdirs()
        val photo = empty(400).apply { eraseColor(Color.BLUE) }
        for (x in 0 until 400) for (y in 0 until 150) photo.setPixel(x, y, Color.RED)
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = open(CropAndRotateActivity::class.java, Intent(app, CropAndRotateActivity::class.java)
            .putExtra(app.getString(R.string.flag_crop), file.path))
        val shown = { pixels(a.v(R.id.cropImageView)) }
        click(a, R.id.rotateLeft) // the red top turns to the left
        // A quarter turn swaps width and height, so the image is now 300 × 400 and (50, 200) lies
        // in the left half that was the red top.
        assertEquals(Color.RED to 400, shown().getPixel(50, 200) to shown().height)
        click(a, R.id.rotateRight) // and back to the top
        // Back to 400 × 300, where (200, 50) falls in the top 150 red rows.
        assertEquals(Color.RED to 300, shown().getPixel(200, 50) to shown().height)
        // A second right turn from upright moves the red side to the right, where the crop below
        // is read at x = 250; x = 50 is blue.
        click(a, R.id.rotateRight)
        assertEquals(SelectStickerActivity::class.java.name, next(a, R.id.nextSticker))
        val crop = MainActivity.mSaver.croppedBitmap
        // Square, red on the right.
        assertEquals(listOf(300, 300, Color.BLUE, Color.RED), listOf(crop.width, crop.height, crop.getPixel(50, 150), crop.getPixel(250, 150)))
    }

    // Rule: a crop that fails (the image can't be read) ends its progress dialog and tells so.
    @Test
    fun failedCropEndsItsDialog() {
        val app = RuntimeEnvironment.getApplication()
        val a = open(CropAndRotateActivity::class.java, Intent(app, CropAndRotateActivity::class.java)
            .putExtra(app.getString(R.string.flag_crop), File(app.filesDir, "missing.jpg").path))
        idle(2000)
        click(a, R.id.nextSticker)
        // The latest dialog is the crop's progress dialog; the test expects it dismissed, the
        // image_not_loaded toast shown and no next screen started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(a.getString(R.string.image_not_loaded), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    // Job 7: the list, add, drag, mirror, delete, transparency; Next captures only the sticker layer.
    @Test
    fun stickers() {
        val (a, canvas) = stickerScreen()
        val names = (0 until 5).map { i ->
            val v = item(a, R.id.stickerRecyclerView, i)
            (v.tag as? StickerFrame)?.let { name(a, it.rawId!!) } ?: "ad:${(v as ViewGroup).childCount}"
        }
        // The ad slot takes position 3, so sticker_4 sits at position 4, which is why
        // addSticker(a, 4) is used below.
        assertEquals(listOf("sticker_1", "sticker_2", "sticker_3", "ad:0", "sticker_4"), names)
        addSticker(a, 0)
        addSticker(a, 4)
        // Canvas children follow the order of adding: position 0's sticker first, position 4's
        // second.
        val red = canvas.getChildAt(0) as StickerImageView
        val yellow = canvas.getChildAt(1) as StickerImageView
        val image = { s: StickerImageView -> s.getChildAt(0) as ImageView }
        assertEquals(0xfffdd835.toInt(), pixels(image(yellow)).getPixel(150, 150))
        // Expected place after the drag: the sticker moves by exactly the finger's (20, 10).
        val at = yellow.x + 20 to yellow.y + 10
        stroke(canvas, yellow, yellow.width / 2f, yellow.height / 2f, 20f, 10f)
        assertEquals(at, yellow.x to yellow.y)
        handle(yellow, "mMirror")
        // Mirroring is expected as a rotationY of -180 on the sticker's image.
        assertEquals(-180f, image(yellow).rotationY)
        handle(yellow, "mDelete")
        assertEquals(1, canvas.childCount)
        // The test expects alpha = progress / 255, so 100 gives about 0.392 on the remaining
        // sticker.
        a.v<SeekBar>(R.id.transparencyBar).progress = 100
        assertEquals(100 / 255f, image(red).alpha)
        assertEquals(SelectFrameActivity::class.java.name, next(a, R.id.nextFrame))
        val layer = MainActivity.mSaver.getForFrame()
        // c scales canvas coordinates to layer pixels; a 900 px layer for a 600 px canvas gives
        // 1.5.
        val c = layer.width.toFloat() / canvas.width
        // The corner is transparent, so the captured layer holds no photo, only stickers.
        assertEquals(0, alphaAt(layer, 2, 2))
        // The sticker's centre keeps alpha near 100, within 3, so the transparency is carried into
        // the capture.
        assertEquals(100.0, alphaAt(layer, ((red.x + red.width / 2) * c).toInt(), ((red.y + red.height / 2) * c).toInt()).toDouble(), 3.0)
    }

    // Rule: at most 20 stickers, then the toast; deleting one frees a place.
    @Test
    fun twentyStickersAtMost() {
        val (a, canvas) = stickerScreen()
        // The 21st add is refused: the canvas holds 20 and the max_elements toast is the latest.
        repeat(21) { addSticker(a, 0) }
        assertEquals(20, canvas.childCount)
        assertEquals(a.getString(R.string.max_elements), ShadowToast.getTextOfLatestToast())
        // Deleting the last sticker frees a place, so the next add brings the count back to 20.
        handle(canvas.getChildAt(19), "mDelete")
        addSticker(a, 0)
        assertEquals(20, canvas.childCount)
    }

    // Rule: erase mode clears the sticker's own pixels where touched, until it is stopped.
    @Test
    fun eraseInPartThenStop() {
        val (a, canvas) = stickerScreen()
        addSticker(a, 0)
        val sticker = canvas.getChildAt(0) as StickerImageView
        val image = sticker.getChildAt(0) as ImageView
        val s = image.width / 300f // view px per sticker px
        // "mErase" switches erasing on and "mStopErase" below switches it off.
        handle(sticker, "mErase")
        // A vertical stroke from (60, 150) to (60, 180) in sticker pixels, so row 165 lies inside
        // it.
        stroke(canvas, image, 60 * s, 150 * s, 0f, 30 * s)
        handle(sticker, "mStopErase")
        stroke(canvas, image, 220 * s, 150 * s, 0f, 30 * s)
        val p = pixels(image)
        // Expected alpha at row 165: 0 at x = 60 under the erasing stroke, and 255 at x = 150,
        // which was never touched. At x = 220, under the stroke made after stopping, it is also
        // 255.
        assertEquals(listOf(0, 255, 255), listOf(60, 150, 220).map { alphaAt(p, it, 165) })
    }

    // Job 8: the list ("no frame" first); Next with none stores "trans", then a tapped frame at its transparency.
    @Test
    fun frames() {
        cropped()
        val a = open(SelectFrameActivity::class.java)
        val names = (0 until 5).map { i ->
            (item(a, R.id.frameRecyclerView, i).tag as? StickerFrame)?.let { name(a, it.icon!!) + "/" + name(a, it.rawId!!) }
        }
        assertEquals(listOf("no_frame_ic/trans", "frame_ic_1/frame_1", "frame_ic_2/frame_2", null, "frame_ic_3/frame_3"), names)
        // Next with no frame tapped still opens AddTextActivity, and the stored layer's corner is
        // transparent.
        assertEquals(AddTextActivity::class.java.name, next(a, R.id.nextText))
        assertEquals(0, alphaAt(MainActivity.mSaver.getForText(), 2, 2))
        item(a, R.id.frameRecyclerView, 1).performClick()
        val frameView = a.v<ImageView>(R.id.frameView)
        val bar = a.v<SeekBar>(R.id.transparencyFrame)
        // A tapped frame is shown at full strength, with the bar at its max.
        assertTrue(frameView.drawable != null && bar.progress == bar.max)
        bar.progress = 128
        // The bar's progress is expected to become the frame's imageAlpha unchanged.
        assertEquals(128, frameView.imageAlpha)
        next(a, R.id.nextText)
        val layer = MainActivity.mSaver.getForText()
        val p = layer.getPixel(2, 2) // frame_1's orange border at half strength
        assertEquals(128.0, Color.alpha(p).toDouble(), 3.0)
        assertEquals(0xb3.toDouble(), Color.green(p).toDouble(), 3.0)
        // The centre is transparent: frame_1 covers only the border, and the photo is not part of
        // this layer.
        assertEquals(0, alphaAt(layer, 150, 150))
    }

    // Job 9: type, Done, font, colour, picker, transparency, edit, back closes the editor, Next, delete.
    @Test
    fun text() {
        // create alone is enough for the font loading; the MainActivity is never shown.
        Robolectric.buildActivity(MainActivity::class.java).create() // loads the fonts
        cropped()
        MainActivity.mSaver.setFrameBitmap(empty())
        val a = open(AddTextActivity::class.java)
        idle(200)
        val edit = a.v<EditText>(R.id.editVisible)
        val preview = a.v<TextView>(R.id.abstractText)
        val canvas = a.v<FrameLayout>(R.id.canvas)
        assertEquals(View.VISIBLE, preview.visibility)
        done(edit, "Hello")
        // Done hides the preview and puts a StickerTextView as the canvas's first child, with the
        // text as its first child.
        assertEquals(View.GONE, preview.visibility)
        val sticker = canvas.getChildAt(0) as StickerTextView
        val text = sticker.getChildAt(0) as TextView
        assertEquals("Hello", text.text.toString())
        item(a, R.id.textRecyclerView, 1).performClick()
        assertEquals(MainActivity.mCinzel, text.typeface)
        item(a, R.id.colorRecyclerView, 9).performClick()
        assertEquals(Color.RED, text.currentTextColor)
        // Position 10 opens ColorPickerActivity for result, with request code 12. The colour sent
        // back in the flag_color_picked extra is applied to the text.
        item(a, R.id.colorRecyclerView, 10).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(ColorPickerActivity::class.java.name to 12, pick.intent.component!!.className to pick.requestCode)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(a.getString(R.string.flag_color_picked), Color.BLUE))
        assertEquals(Color.BLUE, text.currentTextColor)
        // A recycled swatch row: the picker entry's icon and a colour's tint don't carry over.
        val colours = a.v<RecyclerView>(R.id.colorRecyclerView).adapter as ColorAdapter
        // A holder made straight from the adapter can be bound to position 10, then 9, then 10
        // again, as a recycled row would be.
        val row = colours.createViewHolder(a.v(R.id.colorRecyclerView), 0)
        colours.bindViewHolder(row, 10)
        colours.bindViewHolder(row, 9)
        // After a colour binding, the row is expected to show the swatch drawable again and not
        // the picker icon.
        assertEquals(R.drawable.swatch, shadowOf(row.colorHolder!!.drawable).createdFromResId)
        colours.bindViewHolder(row, 10)
        // After the picker entry binds again, the colour filter from position 9 is expected to be
        // gone.
        assertNull(row.colorHolder!!.colorFilter)
        a.v<SeekBar>(R.id.transparencyText).progress = 200
        assertEquals(200 / 255f, text.alpha)
        handle(sticker, "mErase") // the edit handle
        // The edit handle puts the sticker's current text back into the editor, and Done then
        // changes that sticker in place, so the count stays 1.
        assertEquals("Hello", edit.text.toString())
        done(edit, "Bye")
        assertEquals(1 to "Bye", canvas.childCount to text.text.toString())
        click(a, R.id.newTextRelative)
        assertEquals(View.VISIBLE, preview.visibility)
        a.onBackPressed()
        // Back closes the open editor and does not finish the screen.
        assertEquals(View.GONE, preview.visibility)
        assertFalse(a.isFinishing)
        assertEquals(DrawActivity::class.java.name, next(a, R.id.nextDraw))
        val layer = MainActivity.mSaver.getForDraw()
        // Reads all 300 × 300 pixels of the layer, since where the text lands is not fixed.
        val all = IntArray(300 * 300).also { layer.getPixels(it, 0, 300, 0, 0, 300, 300) }
        assertTrue(all.any { Color.alpha(it) > 0 && Color.blue(it) > 200 && Color.red(it) < 50 }) // the blue text
        assertEquals(0, alphaAt(layer, 2, 2))
        handle(sticker, "mDelete")
        assertEquals(0, canvas.childCount)
    }

    // Rule: a drag that goes on after a pinch moves the text by the drag alone.
    @Test
    fun dragAfterPinch() {
        cropped()
        val a = open(AddTextActivity::class.java)
        idle(200)
        done(a.v(R.id.editVisible), "Hi")
        idle()
        val canvas = a.v<FrameLayout>(R.id.canvas)
        val sticker = canvas.getChildAt(0) as StickerTextView
        // The canvas's touch listener is called directly, so events reach it without view dispatch
        // or hit testing.
        val touch = shadowOf(canvas).onTouchListener
        fun send(action: Int, vararg xs: Float) {
            // Pointer ids are 0 upward by index, and every pointer is at y = 100, so only x
            // changes.
            val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 100f } }
            val e = MotionEvent.obtain(0, 0, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            touch.onTouch(canvas, e)
            e.recycle()
        }
        // Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
        // below refer to the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        val x = sticker.x
        send(MotionEvent.ACTION_DOWN, 100f)
        send(MotionEvent.ACTION_POINTER_DOWN or second, 100f, 200f)
        send(MotionEvent.ACTION_MOVE, 150f, 250f)
        send(MotionEvent.ACTION_POINTER_UP or second, 150f, 250f)
        send(MotionEvent.ACTION_MOVE, 160f)
        // Trace: both fingers move by 50 and then the second lifts. The first finger then moves
        // from 150 to 160, so x + 10 holds only if the two-finger phase left x unchanged. It also
        // needs the drag measured from 150, where the finger was when the pinch ended; measuring
        // from the down at 100 would give x + 60.
        assertEquals(x + 10, sticker.x)
    }

    // Rule: at most 6 texts (toast for the 7th), and a toast for a text past 19 characters.
    @Test
    fun sixTextsAtMost() {
        cropped()
        val a = open(AddTextActivity::class.java)
        idle(200)
        val edit = a.v<EditText>(R.id.editVisible)
        edit.setText("x".repeat(19))
        // 19 characters raise no toast, and the 20th raises max_elements_in_text.
        assertNull(ShadowToast.getTextOfLatestToast())
        edit.setText("x".repeat(20))
        assertEquals(a.getString(R.string.max_elements_in_text), ShadowToast.getTextOfLatestToast())
        for (i in 1..6) {
            // The first text uses the editor that is already open; each later one opens it through
            // newTextRelative.
            if (i > 1) click(a, R.id.newTextRelative)
            done(edit, "T$i")
        }
        assertEquals(6, a.v<FrameLayout>(R.id.canvas).childCount)
        click(a, R.id.newTextRelative)
        // The seventh text is refused with a toast, and the editor stays closed.
        assertEquals(a.getString(R.string.max_elements_text), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.v<View>(R.id.abstractText).visibility)
    }
}

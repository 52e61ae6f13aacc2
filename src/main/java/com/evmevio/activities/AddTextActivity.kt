/*
 * Lets the user lay text stickers over a cropped image, style them with font, color and
 * transparency, drag, rotate and pinch-scale the focused one, then snapshot the canvas before
 * opening the drawing screen. Setup opens a hidden edit field and the soft keyboard, and typing is
 * mirrored into a preview. The keyboard's Done action either rewrites the focused sticker (edit
 * mode) or builds a new StickerTextView, which becomes focused and goes to index 0 of the sticker
 * list. Canvas touches hit-test the stickers, move the one touched to the front, then hand every
 * event to moveFocused, which keeps pointer ids, origins and angle/spacing values between events.
 * Style state (mFont, mColor, mAlpha) and focusedText are shared by the pickers, the seek bar,
 * touch handling and sticker creation.
 */
package com.evmevio.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.evmevio.R
import com.evmevio.adapters.ColorAdapter
import com.evmevio.adapters.FontAdapter
import com.evmevio.custom.sticker.StickerTextView
import com.evmevio.helpers.Constants
import com.evmevio.helpers.PixelUtil
import com.evmevio.models.ColorItem
import com.evmevio.models.Font

import kotlinx.android.synthetic.main.activity_add_text.*

import java.util.Arrays

class AddTextActivity : AppCompatActivity() {

    /**
     * Starts at 1, goes up on each new sticker and down on each delete; new text entry only opens
     * while it is below 7, so at most six stickers exist at once.
     */
    private var elements = 1
    private lateinit var mViewAdapterColor: RecyclerView.Adapter<*>
    private lateinit var mViewAdapterText: RecyclerView.Adapter<*>
    /**
     * Last accepted click time from SystemClock.elapsedRealtime, shared by the back and next
     * buttons; a click within 1500 ms of it is ignored by both.
     */
    private var mLastClick: Long = 0
    /**
     * Target of font, color, transparency and touch gestures; null before the first sticker is
     * created and after the last one is deleted.
     */
    private var focusedText: StickerTextView? = null
    /**
     * Sentinel stored in ptrId1/ptrId2 when that finger is not being tracked.
     */
    private val invalidPointer: Int = -1
    /**
     * Current style; new stickers are created with it, and picker changes are also pushed to the
     * focused sticker.
     */
    private var mColor: Int = Color.BLACK
    /**
     * True while the text entry overlay is open; onBackPressed then cancels the entry instead of
     * leaving the screen.
     */
    private var keyboardUp: Boolean = false
    /**
     * Center of the focused sticker as of the previous touch sample, compared against the screen
     * limits to decide whether a drag step may be applied.
     */
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var imageView: ImageView? = null
    private var mFont: Typeface = Typeface.SANS_SERIF
    /**
     * Raw screen coordinates of the previous touch sample; each drag moves the sticker by the
     * difference from these, and ACTION_UP resets them to -1.
     */
    private var moveOrgX: Float = -1f
    private var moveOrgY: Float = -1f
    private var rotate: Boolean = false
    /**
     * First finger's pointer id; ptrId2 holds the second finger's id and must be the sentinel for
     * one-finger dragging to run.
     */
    private var ptrId1: Int = 0
    private var ptrId2: Int = invalidPointer
    /**
     * Finger spacing and angle from the previous two-finger sample; each move turns them into a
     * ratio, a difference and an angle delta.
     */
    private var lastScale: Float = 0f
    private var scale: Float = 0f
    private var lastAngle: Float = 0f
    private var dif: Float = 0f
    /**
     * Most recently focused or created sticker sits at index 0; the hit test scans in list order,
     * so on overlap that one wins.
     */
    private var stickers: ArrayList<StickerTextView> = ArrayList()
    private var mAlpha: Int = 255
    private lateinit var mRecyclerViewText: RecyclerView
    private lateinit var mRecyclerViewColor: RecyclerView
    private lateinit var mViewManagerText: RecyclerView.LayoutManager
    private lateinit var mViewManagerColor: RecyclerView.LayoutManager
    /**
     * Set by a sticker's edit callback so that Done rewrites the focused sticker instead of
     * creating a new one.
     */
    private var edit: Boolean = false
    private var dm: DisplayMetrics = DisplayMetrics()
    /**
     * Limits for the focused sticker's center: X comes from screenSizes, Y is recomputed on each
     * ACTION_DOWN from the image container's position.
     */
    private var screenXMin: Float = 0f
    private var screenXMax: Float = 0f
    private var screenYMax: Float = 0f
    private var screenYMin: Float = 0f
    private lateinit var adView: AdView
    
    private var canvasView: FrameLayout? = null
    private var mBitmap: Bitmap? = null
    private val mFonts: ArrayList<Font> = ArrayList()
    private var mColors: ArrayList<ColorItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_text)
        init()
    }

    /**
     * openColors and openFonts must fill their lists before initFontView and initColorView give
     * them to the adapters.
     */
    private fun init() {
        canvasView = findViewById(R.id.canvas)
        adMob()
        setTypeface()
        getBack()
        nextDraw()
        openColors()
        openFonts()
        initFontView()
        initColorView()
        setImage()
        edited.setImageBitmap(MainActivity.mSaver.getForText())
        newText()
        editVisibleListener()
        touchListener()
        initTransparency()
        screenSizes()
        // Does the same as tapping the new-text button, 100 ms after setup, so the screen opens
        // ready for typing the first sticker.
        Handler().postDelayed({
            if (elements < 7) {
                mAlpha = 255
                keyboardUp = true
                editVisible.setText("")
                editVisible.requestFocus()
                abstractText.visibility = View.VISIBLE
                abstractText.text = ""
                abstractText.typeface = mFont
                abstractText.setTextColor(mColor)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInputFromWindow(root.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
                transparentBackground.visibility = View.VISIBLE
            } else {
                Toast.makeText(this, getString(R.string.max_elements_text), Toast.LENGTH_SHORT).show()
            }
        }, 100)
    }

    /**
     * The image is square with side equal to screen width minus 16 dp; for example 1080 px at
     * density 3 gives 1080 - 48 = 1032 px. moveFocused uses the same extent for the vertical drag
     * limit.
     */
    private fun setImage() {
        mBitmap = MainActivity.mSaver.croppedBitmap
        imageView = ImageView(this)
        imageView?.setImageBitmap(mBitmap)

        val width = this.resources.displayMetrics.widthPixels - PixelUtil.dpToPx(this, 16)
        val layoutParams = LinearLayout.LayoutParams(width, width)
        imageView?.layoutParams = layoutParams

        imageContainerStickers.addView(imageView)
    }

    /**
     * Horizontal center limits run from 8 dp to screen width minus 16 dp; at 1080 px and density 3
     * that is 24 to 1032 px.
     */
    private fun screenSizes() {
        windowManager.defaultDisplay.getMetrics(dm)
        screenXMin = PixelUtil.dpToPx(this, 8).toFloat()
        screenXMax = dm.widthPixels.toFloat() - PixelUtil.dpToPx(this, 16)
    }

    private fun adMob() {
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder()
                .build()
        adView.loadAd(adRequest)
    }

    private fun setTypeface() {
        addText.typeface = MainActivity.mOswaldRegular
        textText.typeface = MainActivity.mOswaldBold
        newText.typeface = MainActivity.mOswaldBold
        newTextText.typeface = MainActivity.mOswaldRegular
    }

    private fun getBack() {
        returnFrame.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                finish()
            }
        }
    }

    /**
     * The canvas is captured into MainActivity.mSaver before DrawActivity starts.
     */
    private fun nextDraw() {
        nextDraw.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                getBitmap()
                val intent = Intent(this, DrawActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Ten Font entries with ids 0 to 9, matching the positions the font selector maps to
     * typefaces.
     */
    private fun openFonts() {
        for (i in 0..9) {
            mFonts.add(Font(i))
        }
    }

    /**
     * Ten preset colors at positions 0 to 9, then position 10 flagged with pick and starting as
     * black; each ColorItem id equals its list position, which select uses to read the value.
     */
    private fun openColors() {
        val colorItem0 = ColorItem(0)
        colorItem0.value = Color.WHITE
        mColors.add(colorItem0)
        val colorItem1 = ColorItem(1)
        colorItem1.value = Color.LTGRAY
        mColors.add(colorItem1)
        val colorItem2 = ColorItem(2)
        colorItem2.value = Color.DKGRAY
        mColors.add(colorItem2)
        val colorItem3 = ColorItem(3)
        colorItem3.value = Color.BLACK
        mColors.add(colorItem3)
        val colorItem4 = ColorItem(4)
        colorItem4.value = Color.YELLOW
        mColors.add(colorItem4)
        val colorItem5 = ColorItem(5)
        colorItem5.value = Color.GREEN
        mColors.add(colorItem5)
        val colorItem6 = ColorItem(6)
        colorItem6.value = Color.CYAN
        mColors.add(colorItem6)
        val colorItem7 = ColorItem(7)
        colorItem7.value = Color.MAGENTA
        mColors.add(colorItem7)
        val colorItem8 = ColorItem(8)
        colorItem8.value = Color.BLUE
        mColors.add(colorItem8)
        val colorItem9 = ColorItem(9)
        colorItem9.value = Color.RED
        mColors.add(colorItem9)
        val colorItem10 = ColorItem(10)
        colorItem10.value = Color.BLACK
        colorItem10.pick = true
        mColors.add(colorItem10)
    }

    /**
     * Selecting a font clears every selected flag, marks the chosen one and refreshes the list.
     * The position is mapped to a MainActivity typeface, with positions 8 and 9 both falling to
     * mRoboto; the !! throws if that typeface is null.
     */
    private fun initFontView() {
        mViewManagerText = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        mViewAdapterText = FontAdapter(mFonts, object : FontAdapter.FontListener {

            override fun select(position: Int) {
                for (font in mFonts) {
                    font.selected = false
                }
                mFonts[position].selected = true
                mViewAdapterText.notifyDataSetChanged()
                //region TYPEFACE
                mFont = when(position) {
                    0 -> MainActivity.mAmatic
                    1 -> MainActivity.mCinzel
                    2 -> MainActivity.mIndieFlower
                    3 -> MainActivity.mLobster
                    4 -> MainActivity.mMontserrat
                    5 -> MainActivity.mOpenSans
                    6 -> MainActivity.mOswaldRegular
                    7 -> MainActivity.mPlayfair
                    else -> MainActivity.mRoboto
                }!!
                //endregion
                if (focusedText != null) {
                    focusedText?.setTypeface(mFont)
                }
            }
        })
        mRecyclerViewText = findViewById<RecyclerView>(R.id.textRecyclerView).apply {
            setLayoutManager(mViewManagerText)
            adapter = mViewAdapterText
        }
    }

    private fun initColorView() {
        mViewManagerColor = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        mViewAdapterColor = ColorAdapter(this, mColors, object : ColorAdapter.ColorListener {

            // select changes mColor and recolors the focused sticker, while selector below only
            // moves the highlight; onActivityResult later sets mColor from the color picker
            // result.
            override fun select(position: Int) {
                for (color in mColors) {
                    color.selected = false
                }
                mColors[position].selected = true
                mViewAdapterColor.notifyDataSetChanged()
                mColor = mColors[position].value
                if (focusedText != null) {
                    focusedText?.setColor(mColor)
                }
            }

            override fun selector(position: Int) {
                for (color in mColors) {
                    color.selected = false
                }
                mColors[position].selected = true
                mViewAdapterColor.notifyDataSetChanged()
            }
        })
        mRecyclerViewColor = findViewById<RecyclerView>(R.id.colorRecyclerView).apply {
            setLayoutManager(mViewManagerColor)
            adapter = mViewAdapterColor
        }
    }

    /**
     * Opens text entry for a new sticker: alpha resets to 255, the field and preview are cleared,
     * the preview takes the current font and color, and the keyboard is forced up. The entry is
     * committed by the Done action in editVisibleListener.
     */
    private fun newText() {
        newTextRelative.setOnClickListener {
            if (elements < 7) {
                mAlpha = 255
                keyboardUp = true
                editVisible.setText("")
                editVisible.requestFocus()
                abstractText.visibility = View.VISIBLE
                abstractText.text = ""
                abstractText.typeface = mFont
                abstractText.setTextColor(mColor)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInputFromWindow(root.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
                transparentBackground.visibility = View.VISIBLE
            } else {
                Toast.makeText(this, getString(R.string.max_elements_text), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Every branch returns true so the canvas keeps receiving the rest of the gesture. Gestures
     * only act when a sticker is focused; touching empty canvas keeps the current focus, and
     * dragging from there still moves that sticker.
     */
    private fun touchListener() {
        canvas.setOnTouchListener {v: View?, event: MotionEvent ->

            when (event?.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (focusedText != null) {
                        // Focus changes only when the touch misses the focused sticker and lands
                        // on another one.
                        val frameRect = getRectFromFrame(focusedText!!)
                        if (!pointInRect(floatArrayOf(event.x, event.y), frameRect, focusedText!!.angles())) {
                            for (stickerView in stickers) {
                                val rect = getRectFromFrame(stickerView)
                                if (pointInRect(floatArrayOf(event.x, event.y), rect, stickerView.angles())) {
                                    // Every sticker's frame is hidden first, so only the newly
                                    // focused one is shown afterwards.
                                    setInvisible()
                                    focusedText = stickerView
                                    // Moving the hit sticker to index 0 makes it win later
                                    // overlapping hit tests; the loop breaks right after, so it
                                    // does not iterate over the modified list.
                                    stickers.remove(stickerView)
                                    stickers.add(0, stickerView)
                                    focusedText!!.bringToFront()
                                    setVisible(stickerView)
                                    break
                                }
                            }
                        } else {
                            setVisible(focusedText!!)
                        }
                        moveFocused(event)
                    }
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (focusedText != null) {
                        moveFocused(event)
                    }
                    true
                }

                MotionEvent.ACTION_POINTER_DOWN -> {
                    if (focusedText != null) {
                        moveFocused(event)
                    }
                    true
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    if (focusedText != null) {
                        moveFocused(event)
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    if (focusedText != null) {
                        moveFocused(event)
                    }
                    true
                }

                else -> true
            }
        }
    }

    /**
     * Seek bar progress is passed directly as the focused sticker's alpha; createText sets the bar
     * to the new sticker's alpha, which triggers this listener for that sticker.
     */
    private fun initTransparency() {
        transparencyText.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (focusedText != null) {
                    focusedText!!.setAlpha(progress)
                }
            }
        })
    }

    private fun setInvisible() {
        for (stickerTextView in stickers) {
            stickerTextView.setInvisible()
        }
    }

    private fun setVisible(sticker: StickerTextView) {
        sticker.setVisible()
    }

    /**
     * Gives the on-screen bounds of a view scaled about its center, ignoring rotation, inset by 30
     * px per side. For x = 100, width = 200, scaleX = 1.5: left = 100 + (100 - 150) + 30 = 80,
     * right = 100 - 50 + 300 - 30 = 320. width / 2 is integer division, so an odd width loses half
     * a pixel.
     */
    private fun getRectFromFrame(layout: FrameLayout) : RectF{
        return RectF(
                layout.x + (layout.width / 2 - layout.width * layout.scaleX / 2) + 30,
                layout.y + (layout.height / 2 - layout.height * layout.scaleY / 2) + 30,
                layout.x + (layout.width / 2 - layout.width * layout.scaleX / 2) + layout.width * layout.scaleX - 30,
                layout.y + (layout.height / 2 - layout.height * layout.scaleY / 2) + layout.height * layout.scaleY - 30)
    }

    /**
     * Rotation is handled by turning the touch point back by the sticker's angle around the rect
     * center, then testing it against the unrotated rect. The point is copied so the caller's
     * array stays unchanged.
     */
    private fun pointInRect(xy: FloatArray, bound: RectF, rot: Float): Boolean {
        val mapPoint = Arrays.copyOf(xy, 2)

        val matrix = Matrix()
        matrix.setRotate(rot, bound.centerX(), bound.centerY())
        val inverse = Matrix()
        if (!matrix.invert(inverse)) {
            return false
        }

        inverse.mapPoints(mapPoint)
        return inclusiveContains(bound, mapPoint[0], mapPoint[1])
    }

    /**
     * Unlike RectF.contains, points on the right and bottom edges count as inside.
     */
    private fun inclusiveContains(r: RectF, x: Float, y: Float): Boolean {

        return !(x > r.right
                || x < r.left
                || y > r.bottom
                || y < r.top)
    }

    /**
     * Per-gesture state kept between calls: the raw origin, the stored center, the vertical
     * limits, the two pointer ids, and the last angle and spacing.
     */
    private fun moveFocused(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                moveOrgX = event.rawX
                moveOrgY = event.rawY
                centerX = focusedText!!.centerX
                centerY = focusedText!!.centerY

                val array = IntArray(2)
                // The vertical limits start at the image container's top on screen and span the
                // square image height, for example top 300 plus 1032 gives 1332.
                imageContainerStickers.getLocationOnScreen(array)
                screenYMin = array[1].toFloat()
                screenYMax = screenYMin + this.resources.displayMetrics.widthPixels - PixelUtil.dpToPx(this, 16)

                ptrId1 = event.getPointerId(0)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // Starting angle and spacing are recorded here so the first two-finger move
                // applies only the change since the second finger landed.
                ptrId2 = event.getPointerId(event.actionIndex)
                lastAngle = rotation(event)
                lastScale = spacing(event)
            }

            MotionEvent.ACTION_MOVE -> {
                // One-finger drag only runs while the first finger is still tracked and no second
                // finger is.
                if (event.pointerCount == 1 && ptrId1 != invalidPointer && ptrId2 == invalidPointer) {
                    val xf = event.rawX - moveOrgX
                    val yf = event.rawY - moveOrgY

                    // A step on an axis is applied while the stored center is inside the limits,
                    // or when it is outside but the step points back inward. With screenXMax 1032
                    // and centerX 1040, xf = +5 is dropped and xf = -5 is applied. The center
                    // checked is from the previous sample, so one step can carry it past a limit.
                    if ((centerX > screenXMin && centerX < screenXMax)
                            || (centerX <= screenXMin && xf > 0)
                            || (centerX >= screenXMax && xf < 0)) {
                        if (focusedText != null) {
                            focusedText!!.x += xf
                        }
                    }

                    if ((centerY > screenYMin && centerY < screenYMax)
                            || (centerY <= screenYMin && yf > 0)
                            || (centerY >= screenYMax && yf < 0)) {
                        if (focusedText != null) {
                            focusedText!!.y += yf
                        }
                    }

                    // Origin and center are refreshed every step, so each move applies only the
                    // change since the last sample.
                    moveOrgX = event.rawX
                    moveOrgY = event.rawY
                    centerX = focusedText!!.centerX
                    centerY = focusedText!!.centerY
                }

                // Rotation and scale use deltas from the previous sample; spacing going from 200
                // to 220 passes scale 1.1 and dif 20.
                if (event.pointerCount == 2) {
                    val newAngle: Float = rotation(event)
                    val angle: Float = newAngle - lastAngle
                    if (focusedText != null) {
                        focusedText!!.setNewRotation(angle)
                    }
                    lastAngle = newAngle

                    val newScale: Float = spacing(event)
                    scale = newScale / lastScale
                    dif = newScale - lastScale
                    if (focusedText != null) {
                        focusedText!!.setNewScale(scale, dif)
                    }

                    lastScale = newScale
                }
            }

            // A lifted first pointer invalidates ptrId1, so single-finger dragging doesn't resume
            // until the next ACTION_DOWN. Any pointer going up ends the pinch, and a drag that
            // goes on starts from where the first finger is now.
            MotionEvent.ACTION_POINTER_UP -> {
                rotate = false
                if (event.actionIndex == 0) {
                    ptrId1 = invalidPointer
                }
                ptrId2 = invalidPointer
                moveOrgX = event.rawX
                moveOrgY = event.rawY
            }
            // ptrId2 is left as is, since ACTION_POINTER_UP already reset it when the second
            // finger lifted.
            MotionEvent.ACTION_UP -> {
                moveOrgX = -1f
                moveOrgY = -1f
                ptrId1 = invalidPointer
            }
        }
    }

    /**
     * Distance between pointer indices 0 and 1 in view coordinates; dx 120 and dy 160 give 200.
     */
    private fun spacing(event: MotionEvent): Float {
        return Math.hypot((event.getX(0) - event.getX(1)).toDouble(),
                (event.getY(0) - event.getY(1)).toDouble()).toFloat()
    }

    /**
     * Angle of the line from pointer 1 to pointer 0 in degrees, from atan2, so it lies between
     * -180 and 180.
     */
    private fun rotation(event: MotionEvent): Float {
        val deltaX: Double = (event.getX(0) - event.getX(1)).toDouble()
        val deltaY: Double = (event.getY(0) - event.getY(1)).toDouble()
        val radians: Double = Math.atan2(deltaY, deltaX)
        return Math.toDegrees(radians).toFloat()
    }

    /**
     * Single-line text with a Done key. Every change is mirrored into the preview. Past 19
     * characters a toast is shown, but the text is not cut.
     */
    private fun editVisibleListener() {
        editVisible.inputType = InputType.TYPE_CLASS_TEXT
        editVisible.imeOptions = EditorInfo.IME_ACTION_DONE
        editVisible.addTextChangedListener(object: TextWatcher {

            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                abstractText.text = charSequence.toString()
                if (charSequence!!.length > 19) {
                    Toast.makeText(this@AddTextActivity, getString(R.string.max_elements_in_text), Toast.LENGTH_SHORT).show()
                }
            }
        })
        editVisible.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                // Done hides the overlay; in edit mode it rewrites the focused sticker's text,
                // otherwise it counts and creates a new sticker from the preview.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    abstractText.visibility = View.GONE
                    transparentBackground.visibility = View.GONE
                    keyboardUp = false
                    if (edit) {
                        edit = false
                        if (focusedText != null) {
                            focusedText!!.setText(editVisible.text.toString())
                        }
                    } else {
                        elements++
                        createText()
                    }
                }
                // Returning false lets the platform's default Done handling run as well.
                return false
            }
        })
    }

    /**
     * Builds a sticker from the preview text and current style, puts it at index 0, hides the
     * other frames, and wires its edit and delete callbacks. It then focuses and shows it, adds it
     * to the canvas and syncs the transparency bar to its alpha.
     */
    private fun createText() {
        val stickerTextView: StickerTextView = StickerTextView(this)
        stickerTextView.setText(abstractText.text.toString())
        stickerTextView.setColor(mColor)
        stickerTextView.setTypeface(mFont)
        stickerTextView.setAlpha(mAlpha)

        stickers.add(0, stickerTextView)
        setInvisible()
        stickerTextView.initListener(object: StickerTextView.TextListener {

            // Reopens entry with the sticker's text, font, color and alpha, cursor at the end;
            // edit = true makes the next Done update the focused sticker. mFont and mColor are not
            // changed here.
            override fun edit(text: String, color: Int, font: Typeface, alpha: Int) {
                mAlpha = alpha
                edit = true
                keyboardUp = true
                editVisible.setText(text)
                editVisible.setSelection(editVisible.text.length)
                abstractText.visibility = View.VISIBLE
                abstractText.text = text
                abstractText.typeface = font
                abstractText.setTextColor(color)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInputFromWindow(root.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
                transparentBackground.visibility = View.VISIBLE
            }

            // Focus moves to the sticker now at index 0, the most recently focused one left, or to
            // none when no sticker is left.
            override fun delete() {
                canvas.removeView(focusedText)
                stickers.remove(focusedText)
                elements--
                if (!stickers.isEmpty()) {
                    focusedText = stickers[0]
                } else {
                    focusedText = null
                }
            }
        })
        focusedText = stickerTextView
        setVisible(focusedText!!)
        canvas.addView(stickerTextView)
        transparencyText.setProgress(stickerTextView.returnAlpha())
    }

    /**
     * setInvisible runs on every sticker before the canvas drawing cache is built and handed to
     * the saver. The !! throws if the canvas or its cache is null, and onResume destroys the cache
     * on return.
     */
    private fun getBitmap() {
        setInvisible()
        canvasView?.isDrawingCacheEnabled = true
        canvasView?.buildDrawingCache()
        val bitmap: Bitmap? = canvasView?.drawingCache
        MainActivity.mSaver.setTextBitmap(bitmap!!)
    }

    /**
     * Also runs on first start, before the delayed post in init shows the overlay again.
     * Destroying the drawing cache makes the next getBitmap build a fresh capture.
     */
    override fun onResume() {
        super.onResume()
        abstractText.visibility = View.GONE
        transparentBackground.visibility = View.GONE
        canvasView?.destroyDrawingCache()
    }

    /**
     * While text entry is open, back discards the typed text, hides the overlay and keyboard and
     * leaves edit mode; only otherwise does it leave the screen.
     */
    override fun onBackPressed() {
        if (keyboardUp) {
            abstractText.text = ""
            editVisible.setText("")
            abstractText.visibility = View.GONE
            transparentBackground.visibility = View.GONE
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            keyboardUp = false
            edit = false
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Acts only on RESULT_OK for COLOR_PICKER_FROM_TEXT that carries the color extra; the color
     * becomes the current color and is applied to the focused sticker. data!! throws on an OK
     * result with no intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(resultCode){
            Activity.RESULT_OK -> {
                when(requestCode) {
                    Constants.COLOR_PICKER_FROM_TEXT -> {
                        if (data!!.hasExtra(getString(R.string.flag_color_picked))) {
                            mColor = data.getIntExtra(getString(R.string.flag_color_picked), 0)
                            if (focusedText != null) {
                                focusedText!!.setColor(mColor)
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Lets the user place up to twenty drawable stickers over the cropped bitmap from
 * MainActivity.mSaver, then captures the composed canvas and moves on to SelectFrameActivity.
 * Stickers are picked from a horizontal RecyclerView whose list mixes StickerFrame entries with
 * native ad placeholders inserted by setData. Each pick creates a StickerImageView on
 * canvasSticker and puts it at the front of mStickers, so index 0 is always the focused one. A
 * single touch listener on the canvas hit-tests stickers, then feeds each gesture to moveFocused,
 * which drags with one finger and rotates and scales with two. The start state of a gesture, such
 * as origins, pointer ids, last angle, last spacing and vertical bounds, is kept in fields that
 * moveFocused resets on each down and pointer-up.
 */
package com.evmevio.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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
import com.evmevio.adapters.StickerAdapter
import com.evmevio.custom.sticker.StickerImageView
import com.evmevio.helpers.DrawableReader
import com.evmevio.helpers.PixelUtil
import com.evmevio.models.StickerFrame

import kotlinx.android.synthetic.main.select_sticker_activity.*

class SelectStickerActivity : AppCompatActivity() {

    // Raw screen position of the last drag step; -1 marks that no single-finger drag is in
    // progress.
    private var moveOrgX: Float = -1f
    private var moveOrgY: Float = -1f
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mViewAdapter: RecyclerView.Adapter<*>
    private lateinit var mViewManager: RecyclerView.LayoutManager
    private val stickers: ArrayList<Any> = ArrayList()
    private var mStickers: ArrayList<StickerImageView> = ArrayList()
    private var imageView: ImageView? = null
    // Counts live stickers plus one, so the check elements < 21 in addSticker allows at most
    // twenty.
    private var elements = 1
    private var mBitmap: Bitmap? = null
    private var lastScale: Float = 0f
    private var focusedImageView: StickerImageView? = null
    private val invalidPointer = -1
    private var mLastClick: Long = 0
    private var lastAngle: Float = 0f
    // Pointer ids of the first and second finger; invalidPointer (-1) marks a finger that is not
    // down.
    private var ptrId1 = 0
    private var ptrId2 = invalidPointer
    private var rotate: Boolean = false
    private var editMode: Boolean = false
    private var view: FrameLayout? = null
    private var scale: Float = 0f
    private var dif: Float = 0f
    // Bounds for a sticker's center while dragging; the X pair comes from screenSizes, the Y pair
    // is recomputed on every ACTION_DOWN from the image container's position.
    private var screenXMin: Float = 0f
    private var screenXMax: Float = 0f
    private var screenYMin: Float = 0f
    private var screenYMax: Float = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private lateinit var adView: AdView
    private var adLoader: AdLoader? = null
    private var mNativeAds: MutableList<UnifiedNativeAd>? = null
    private var numberOfAds: Int = 0

    private var dm: DisplayMetrics = DisplayMetrics()
    private var firstEntrance: Boolean = true
    private var adsNumber: Int = 0
    // setData puts the first ad at index 3 and then one after every five stickers.
    private var nativeAfterXRows: Int = 3
    // List indices in stickers that hold ad placeholders; handed to the AdapterWithNative adapter.
    private var nativePositions: ArrayList<Int> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_sticker_activity)

        init()
    }

    private fun init() {
        // Assigned first because setData, called through initStickerView, reads
        // mRecyclerView.adapter before the adapter is set.
        mRecyclerView = findViewById(R.id.stickerRecyclerView)
        // Runs before initStickerView so that mNativeAds is already a list when initStickerView
        // calls setNative(mNativeAds!!).
        adMob()
        selectText.typeface = MainActivity.mOswaldRegular
        stickerText.typeface = MainActivity.mOswaldBold
        view = findViewById(R.id.canvasSticker)


        getBack()
        nextFrame()

        openStickers()
        initStickerView()
        initSeekBar()
        setImage()
        onImage()

        touchListener()
        screenSizes()
    }

    // Shows the cropped bitmap in a square whose side is the screen width minus 16dp; moveFocused
    // derives screenYMax from the same side length.
    private fun setImage() {
        mBitmap = MainActivity.mSaver.croppedBitmap
        imageView = ImageView(this@SelectStickerActivity).apply {
            // The bitmap must already be in MainActivity.mSaver; a null value throws here.
            setImageBitmap(mBitmap!!)
        }
        val displayWidth = resources.displayMetrics.widthPixels - PixelUtil.dpToPx(this@SelectStickerActivity, 16)
        val params = LinearLayout.LayoutParams(displayWidth, displayWidth)
        imageView?.layoutParams = params
        imageContainerStickers.addView(imageView)
    }

    private fun screenSizes() {
        windowManager.defaultDisplay.getMetrics(dm)
        screenXMin = PixelUtil.dpToPx(this@SelectStickerActivity, 8).toFloat()
        // A sticker center may only move right while it is below screen width minus 16dp and only
        // move left while above 8dp.
        screenXMax = dm.widthPixels - PixelUtil.dpToPx(this@SelectStickerActivity, 16).toFloat()

    }

    private fun adMob() {
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        mNativeAds = ArrayList()
        // Requests five native ads; every ad that arrives is appended to mNativeAds, and the whole
        // list goes to setNative once the loader reports it is no longer loading.
        adLoader = AdLoader.Builder(this,getString(R.string.adMob_native_stickers_dialog))
                .forUnifiedNativeAd {
                    ad ->
                    mNativeAds?.add(ad)
                    if (!adLoader!!.isLoading)
                    {
                        setNative(mNativeAds!!)
                    }
                }.withAdListener(object: AdListener(){
                    override fun onAdLoaded() {
                        super.onAdOpened()
                    }
                }).build()

        adLoader?.loadAds(AdRequest.Builder().build(), 5)
    }

    private fun getBack() {
        returnCrop.setOnClickListener {
            // Shares mLastClick with the next button, so any click within 1500 ms of the last
            // accepted one is ignored.
            if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                mLastClick = SystemClock.elapsedRealtime()
                finish()
            }

        }
    }

    private fun nextFrame() {
        nextFrame.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1500) {
                // Stops the focused sticker, leaves edit mode and reinstalls the canvas listener
                // before the canvas is captured.
                focusedImageView?.stop()
                editMode = false
                touchListener()
                mLastClick = SystemClock.elapsedRealtime()
                // Captures the canvas before the next activity starts so the saver already holds
                // the sticker bitmap.
                getBitmapFromLayout()

                val mIntent = Intent(this@SelectStickerActivity, SelectFrameActivity::class.java)
                startActivity(mIntent)
            }

        }
    }

    private fun openStickers() {
        // Each returned name is resolved to a drawable resource id in this package and wrapped in
        // a StickerFrame.
        val list: List<String> = DrawableReader.getDrawableNames(this@SelectStickerActivity, "sticker", "holder")
        Log.e("exceptionnew", list.size.toString())
        for (i in 0 until list.size) {
            stickers.add(StickerFrame(0).apply {
                this.rawId = resources.getIdentifier(list[i], "drawable", packageName)
            })
        }
    }

    private fun initStickerView() {

        // Ad placeholders are inserted into stickers before the adapter is built on that same
        // list.
        setData()

        val view = findViewById<RecyclerView>(R.id.stickerRecyclerView)
        val nativeSettings = AdapterWithNative.NativeAdSettings()
        nativeSettings.radius = view.resources.getBoolean(R.bool.nativeRVCtaRadius)
        nativeSettings.stroke = view.resources.getBoolean(R.bool.nativeRVCtaStroke)
        nativeSettings.ctaBgdColor = ContextCompat.getColor(this@SelectStickerActivity, R.color.nativeDialogCtaStrokeColor)
        nativeSettings.ctaTextColor = ContextCompat.getColor(this@SelectStickerActivity, R.color.nativeHomeCtaTextColor)
        nativeSettings.titleColor = ContextCompat.getColor(this@SelectStickerActivity, R.color.nativeDialogCtaStrokeColor)
        nativeSettings.bgdColor = ContextCompat.getColor(this@SelectStickerActivity, R.color.nativeDialogCtaBGColor)
        nativeSettings.nativeContainerPaddingPercent = 0.01f

        mViewManager = LinearLayoutManager(this@SelectStickerActivity, RecyclerView.HORIZONTAL, false)
        mViewAdapter = StickerAdapter(this@SelectStickerActivity, stickers, object : StickerAdapter.StickerListener {
            override fun select(position: Int) {
                // Only one StickerFrame is marked selected at a time; ad items are skipped by the
                // type check.
                for (item in stickers) {
                    if (item is StickerFrame) {
                        item.selected = false
                    }
                }
                (stickers[position] as StickerFrame).selected = true
                // position indexes stickers, which also holds ad items at the positions from
                // setData.
                addSticker((stickers[position] as StickerFrame).rawId!!)
                // Refreshes the whole list so the old and new selection markers both redraw.
                mViewAdapter.notifyDataSetChanged()
            }

        }, nativeSettings, false)

        view.layoutManager = mViewManager
        view.adapter = mViewAdapter
        view.setItemViewCacheSize(20)
        mRecyclerView = view

        // Attaches any native ads already loaded; if none are in yet, the ad loader callback does
        // it later.
        setNative(mNativeAds!!)

    }

    private fun initSeekBar() {
        transparencyBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress is handed to the focused sticker's setAlpha; addSticker and touch selection
            // set the bar back to the focused sticker's returnAlpha so it stays in sync.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (focusedImageView != null)
                    focusedImageView!!.setAlpha(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun addSticker(rawId: Int) {
        if (elements < 21) {
            // The previously focused sticker is stopped and edit mode is left before focus moves
            // to the new one.
            if (focusedImageView != null) {
                focusedImageView?.stop()
                editMode = false
                touchListener()
            }
            val imageView = StickerImageView(this@SelectStickerActivity).apply {
                setImageResource(rawId)
            }
            // New stickers go to index 0, the focus slot that the touch hit test checks first.
            mStickers.add(0, imageView)
            elements++
            setInvisible()

            imageView.initListener(object : StickerImageView.StickerListener {
                // Toggles edit mode; while it is on, the canvas has no touch listener, so canvas
                // gestures no longer move, rotate or scale the sticker.
                override fun edit() {
                    if (editMode) {
                        editMode = false
                        touchListener()
                    } else {
                        editMode = true
                        touchNullListener()
                    }
                }

                override fun delete() {
                    // Deletion always acts on the focused sticker, and focus then passes to
                    // whatever is now at mStickers[0], or to null when none remain.
                    touchListener()
                    canvasSticker.removeView(focusedImageView)
                    mStickers.remove(focusedImageView)
                    elements--
                    if (mStickers.isNotEmpty()) {
                        focusedImageView = mStickers[0]
                    } else {
                        focusedImageView = null
                    }
                }
            })

            focusedImageView = imageView
            setVisible(focusedImageView!!)

            canvasSticker.addView(imageView)
            transparencyBar.progress = imageView.returnAlpha()
        } else {
            Toast.makeText(this@SelectStickerActivity, getString(R.string.max_elements), Toast.LENGTH_SHORT).show()
        }

    }

    private fun onImage() {
        imageContainerStickers.setOnClickListener {

        }
    }

    private fun setVisible(imageView: StickerImageView) {
        imageView.setVisible()
    }


    private fun setInvisible() {
        for (imageView in mStickers) {
            imageView.setInvisible()
        }
    }

    private fun touchListener() {
        canvasSticker.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Any canvas touch clears editMode, since this listener only exists outside edit
                // mode.
                editMode = false
                val action = event?.action?.and(MotionEvent.ACTION_MASK)
                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (focusedImageView != null) {
                            val point = floatArrayOf(event!!.x, event.y)
                            // A down outside the focused sticker searches mStickers from index 0
                            // for the first sticker whose rotated bounds contain the point; if
                            // none does, focus stays where it was.
                            if (!pointInRect(point, getRectFromFrame(focusedImageView!!), focusedImageView!!.angles())) {
                                for (imageView in mStickers) {
                                    val p = floatArrayOf(event.x, event.y)
                                    if (pointInRect(p, getRectFromFrame(imageView), imageView.angles())) {
                                        setInvisible()
                                        focusedImageView = imageView
                                        // The hit sticker moves to index 0 and to the front of the
                                        // canvas; the loop breaks at once because iterating an
                                        // ArrayList after changing it inside a for loop would
                                        // throw.
                                        mStickers.remove(imageView)
                                        mStickers.add(0, imageView)
                                        focusedImageView!!.bringToFront()
                                        setVisible(imageView)
                                        transparencyBar.progress = imageView.returnAlpha()
                                        break
                                    }
                                }
                            } else {
                                setVisible(focusedImageView!!)
                            }
                            // The gesture then drives whichever sticker is focused, even if the
                            // touch missed every sticker.
                            moveFocused(event)
                        }
                    }
                    MotionEvent.ACTION_POINTER_UP -> {
                        if (focusedImageView != null) {
                            moveFocused(event!!)
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN -> if (focusedImageView != null) {
                        moveFocused(event!!)
                    }
                }
                return true
            }

        })
    }

    private fun touchNullListener() {
        canvasSticker.setOnTouchListener(null)
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun moveFocused(event: MotionEvent) {
        // ACTION_MASK removes the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        val action = event.action.and(MotionEvent.ACTION_MASK)
        var newRot: Float
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                moveOrgX = event.rawX
                moveOrgY = event.rawY
                // The focused sticker's center is stored so the first move step can be checked
                // against the bounds before anything moves.
                centerX = focusedImageView!!.centerX
                centerY = focusedImageView!!.centerY

                val pos = IntArray(2)
                imageContainerStickers.getLocationOnScreen(pos)
                // Vertical bounds follow the image container's top on screen plus the square side
                // from setImage. For example, a top of 300 px on a 1080 px wide screen with 16dp
                // at 42 px gives a range of 300 to 1338.
                screenYMin = pos[1].toFloat()
                screenYMax = screenYMin + resources.displayMetrics.widthPixels - PixelUtil.dpToPx(this@SelectStickerActivity, 16)

                ptrId1 = event.getPointerId(0)
            }
            MotionEvent.ACTION_UP -> {
                moveOrgX = -1f
                moveOrgY = -1f
                ptrId1 = invalidPointer
            }
            MotionEvent.ACTION_POINTER_UP -> {
                rotate = false
                if (event.actionIndex == 0) {
                    ptrId1 = invalidPointer
                }
                ptrId2 = invalidPointer
                // A drag that goes on with the first finger starts from where it is now.
                moveOrgX = event.rawX
                moveOrgY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 1) {
                    // Dragging only happens while exactly the first finger is tracked and no
                    // second finger is down.
                    if (ptrId1 != invalidPointer && ptrId2 == invalidPointer) {
                        val dx = event.rawX - moveOrgX
                        val dy = event.rawY - moveOrgY

                        // Inside the bounds any dx applies; at or past an edge only a step back
                        // inward applies. For example, with centerX at screenXMax a dx of -5 moves
                        // the sticker and a dx of +5 is ignored.
                        if ((centerX > screenXMin && centerX < screenXMax)
                                || (centerX <= screenXMin && dx > 0) || (centerX >= screenXMax && dx < 0)) {
                            if (focusedImageView != null) {
                                focusedImageView!!.x += dx
                            }
                        }

                        if ((centerY > screenYMin && centerY < screenYMax)
                                || (centerY <= screenYMin && dy > 0) || (centerY >= screenYMax && dy < 0)) {
                            if (focusedImageView != null) {
                                focusedImageView!!.y += dy
                            }
                        }

                        // Origin and center update after each step, so dx and dy are per-event
                        // increments, not totals since the down.
                        moveOrgX = event.rawX
                        moveOrgY = event.rawY
                        centerX = focusedImageView!!.centerX
                        centerY = focusedImageView!!.centerY
                    }
                }
                // With two fingers both rotation and scale are applied as changes since the last
                // event, and the new values become the baseline for the next one.
                if (event.pointerCount == 2) {
                    newRot = rotation(event)
                    // Rotation is applied as a delta from the last angle, lastAngle. atan2 yields
                    // angles from -180 to 180 degrees.
                    val rot = newRot - lastAngle
                    // For example, lastAngle 30 and newRot 45 give a rotation step of 15.
                    focusedImageView?.setNewRotation(rot)
                    lastAngle = newRot
                    val x = spacing(event)
                    // scale is the ratio and dif the difference of finger spacing: going from 200
                    // to 220 px gives scale 1.1 and dif 20.
                    scale = x / lastScale
                    dif = x - lastScale
                    focusedImageView?.setNewScale(scale, dif)

                    lastScale = x
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Angle and spacing are taken when the second finger lands, so the first
                // two-finger move measures change from this pose.
                ptrId2 = event.getPointerId(event.actionIndex)
                lastAngle = rotation(event)
                lastScale = spacing(event)
            }
        }
    }

    private fun spacing(event: MotionEvent): Float {
        // Distance between the first two pointers in view coordinates; it needs at least two
        // pointers.
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return Math.hypot(x.toDouble(), y.toDouble()).toFloat()
    }

    private fun rotation(event: MotionEvent): Float {
        // Angle in degrees of the line from pointer 1 to pointer 0, found by atan2 of the y and x
        // differences.
        val deltaX = (event.getX(0) - event.getX(1)).toDouble()
        val deltaY = (event.getY(0) - event.getY(1)).toDouble()
        val radians = Math.atan2(deltaY, deltaX)
        return Math.toDegrees(radians).toFloat()
    }

    private fun getRectFromFrame(layout: FrameLayout): RectF {
        val leftMargin = 30f
        val topMargin = 30f
        // Bounds of the view scaled about its center, shrunk by 30 px on each side. For example, x
        // 100, width 200 and scaleX 1.5 give left 100 - 50 + 30 = 80 and right 100 - 50 + 300 - 30
        // = 320; the rotation is handled by pointInRect.
        return RectF(layout.x + (layout.width / 2 - layout.width * layout.scaleX / 2) + leftMargin,
                layout.y + (layout.height / 2 - layout.height * layout.scaleY / 2) + topMargin,
                layout.x + (layout.width / 2 - layout.width * layout.scaleX / 2) + layout.width * layout.scaleX - leftMargin,
                layout.y + (layout.height / 2 - layout.height * layout.scaleY / 2) + layout.height * layout.scaleY - topMargin)
    }

    // Rotates the point back around the bounds' center and tests it against the unrotated bounds
    private fun pointInRect(point: FloatArray, bound: RectF, rot: Float): Boolean {
        val m = Matrix()
        // The copy keeps mapPoints from writing into the caller's array.
        val p = point.copyOf(2)
        m.setRotate(rot, bound.centerX(), bound.centerY())
        val inverse = Matrix()
        return if (!m.invert(inverse)) false else {
            inverse.mapPoints(p)
            inclusiveContains(bound, p[0], p[1])
        }
    }

    private fun inclusiveContains(r: RectF, x: Float, y: Float): Boolean {
        // Edges count as inside, including right and bottom.
        return !(x > r.right) && !(x < r.left) && !(y > r.bottom) && !(y < r.top)
    }


    private fun getBitmapFromLayout() {
        // Every sticker gets setInvisible before the canvas is drawn into its cache; the cached
        // bitmap is then stored with setStickerBitmap.
        setInvisible()
        view?.isDrawingCacheEnabled = true
        view?.buildDrawingCache()
        val bm = view?.drawingCache
        MainActivity.mSaver.setStickerBitmap(bm!!)
    }

    private fun setNative(mNativeAds: MutableList<UnifiedNativeAd>)
    {
        // The ad list and the current nativePositions only reach the adapter when at least one ad
        // exists and the adapter is attached.
        numberOfAds = mNativeAds.size
        if (mNativeAds.size > 0) {
            if (mRecyclerView.adapter != null) {
                (mRecyclerView.adapter as AdapterWithNative).setNativeAds(mNativeAds)
                (mRecyclerView.adapter as AdapterWithNative).setNativePositions(nativePositions)
                mRecyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }


    private fun setData() {
        nativePositions.clear()
        // For each j from 0 to size/5 the slot 6j + 3 is used if it is below the list size
        // measured before any insert. With 12 stickers this gives 3 and 9.
        adsNumber = stickers.size / 5
        for (j in 0..adsNumber) {
            if (nativeAfterXRows + 5 * j + j < stickers.size) {
                nativePositions.add(5 * j + nativeAfterXRows + j)
            }
        }

        //insert a dummy native ad at desired position
        for (i in 0 until nativePositions.size) {
            if (stickers[nativePositions[i]] !is AdapterWithNative.NativeAdItem) {
                stickers.add(nativePositions[i], AdapterWithNative.NativeAdItem())
            }
        }
        // On the first call from initStickerView no adapter is attached, so the positions reach it
        // later through setNative.
        if (mRecyclerView.adapter != null) {
            (mRecyclerView.adapter as AdapterWithNative).setNativePositions(nativePositions)
        }
    }

    private fun refreshNativeAds(){

        // With no items in the list there is nothing to place ads into.
        if (stickers.size <= 0) {
            return
        }

        if ((mNativeAds!!.size) > 0) {
            setNative(mNativeAds!!)
        }

    }

    private fun destroyNativeAds() {
        // Each native ad is destroyed before the list is cleared.
        if (mNativeAds!!.isEmpty()) {
            return
        }
        for (ad in mNativeAds!!) {
            ad.destroy()
        }
        mNativeAds?.clear()
    }

    override fun onResume() {
        // Drops the cached capture so the next buildDrawingCache draws the current canvas.
        view?.destroyDrawingCache()
        super.onResume()
        // The first resume follows onCreate, which has already wired the ads; later resumes
        // re-push the loaded ads to the adapter.
        if (firstEntrance)
            firstEntrance = false
        else
            refreshNativeAds()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Native ads are released only when the activity is destroyed.
        destroyNativeAds()
    }
}

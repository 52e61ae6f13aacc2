/*
 * Shows the cropped bitmap held by MainActivity.mSaver in a square frame and lays a DrawEraseView
 * of the same size over it, so the user can paint or erase on top. Two modes, draw and erase, each
 * have a horizontal list of six brush sizes and a transparency seek bar, and the draw mode also
 * has a colour picker that returns its result through onActivityResult. The Next button stores
 * drawErase.returnBitmap() in the shared saver before opening ApplyFiltersActivity. The Back and
 * Next buttons share one debounce timestamp.
 */
package com.evmevio.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.evmevio.R
import com.evmevio.adapters.DrawBrushAdapter
import com.evmevio.adapters.EraseAdapter
import com.evmevio.custom.DrawEraseView
import com.evmevio.helpers.Constants
import com.evmevio.helpers.PixelUtil
import com.evmevio.models.DrawErase
import kotlinx.android.synthetic.main.activity_draw.*

class DrawActivity : AppCompatActivity() {

    private var imageView: ImageView? = null
    private var drawErase: DrawEraseView? = null
    private lateinit var mViewManagerDraw: RecyclerView.LayoutManager
    private lateinit var mViewManagerEraser: RecyclerView.LayoutManager
    private lateinit var mViewAdapterDraw: RecyclerView.Adapter<*>
    private lateinit var mViewAdapterEraser: RecyclerView.Adapter<*>
    private lateinit var mRecyclerViewDraw: RecyclerView
    private lateinit var mRecyclerViewEraser: RecyclerView
    private lateinit var mBitmap: Bitmap
    // Both lists are filled by openDrawEraser and are read by index from the adapters' select
    // callbacks, so they must not be empty when initDrawView and initEraseView run.
    private var mDraw: ArrayList<DrawErase> = ArrayList()
    private var mErase: ArrayList<DrawErase> = ArrayList()
    // Keeps the last colour picked in ColorPickerActivity. It stays 0 until a pick comes back.
    private var mColor :Int = 0
    private lateinit var adView: AdView
    // One timestamp shared by the Back and Next buttons, so a tap on either blocks both for 1500
    // ms.
    private var mLastClick: Long = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draw)
        init()
    }

    // The order matters: openDrawEraser must fill mDraw and mErase before initDrawView and
    // initEraseView index element 0. The select callbacks use drawErase, which initDraw only
    // creates near the end, but they run only when the user taps, after init has finished.
    private fun init() {
        adMob()
        drawText.setTypeface(MainActivity.mOswaldBold)
        setImage()
        editedDraw.setImageBitmap(MainActivity.mSaver.getForDraw())
        returnTextClick()
        nextFilterClick()
        openDrawEraser()
        initDrawView()
        initEraseView()
        onDrawClick()
        onEraseClick()
        onColorClick()
        initDraw()
        changeDrawTransparency()
        changeEraseTransparency()
    }


    private fun setImage() {
        mBitmap = MainActivity.mSaver.croppedBitmap
        imageView = ImageView(this)
        imageView?.setImageBitmap(mBitmap)
        // This is the screen width minus 16 dp, used as both width and height. initDraw computes
        // the same value, so the drawing layer lines up with the image. Change both places
        // together.
        val imageWidth = resources.displayMetrics.widthPixels - PixelUtil.dpToPx(this, 16)
        val lp = LinearLayout.LayoutParams(imageWidth, imageWidth)
        imageView?.layoutParams = lp
        imageContainerDraw.addView(imageView)
    }

    private fun adMob() {
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun returnTextClick() {
        returnText.setOnClickListener {
            // A tap is dropped when it comes 1500 ms or less after the last accepted tap. For
            // example, a tap at 10 000 ms followed by one at 11 200 ms gives a gap of 1200, so the
            // second tap is ignored; a tap at 11 600 ms would go through.
            if (SystemClock.elapsedRealtime() - mLastClick <= 1500) {
                return@setOnClickListener
            }
            mLastClick = SystemClock.elapsedRealtime()
            finish()
        }
    }

    private fun nextFilterClick() {
        nextFilter.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick <= 1500) {
                return@setOnClickListener
            }
            // The drawn result is saved into the shared saver before the next screen starts, so
            // ApplyFiltersActivity can read it. This runs before mLastClick is updated.
            MainActivity.mSaver.setDrawEraseBitmap(drawErase!!.returnBitmap())
            mLastClick = SystemClock.elapsedRealtime()
            val nextPage = Intent(this@DrawActivity, ApplyFiltersActivity::class.java)
            startActivity(nextPage)
        }
    }


    // Builds six sizes, 5 to 30 (i = 0 gives DrawErase(0) with size 5, i = 5 gives DrawErase(5)
    // with size 30). Each list has its own instances, so each keeps its own selection.
    private fun openDrawEraser() {
        var i = 0
        while (i <= 5) {
            val draw: DrawErase = DrawErase(i)
            val erase: DrawErase = DrawErase(i)
            draw.size = 5f * ++i
            erase.size = draw.size
            mDraw.add(draw)
            mErase.add(erase)
        }
    }

    private fun initDrawView() {
        mViewManagerDraw = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)
        // Size index 0, size 5, starts out selected in the list.
        mDraw[0].selected = true
        mViewAdapterDraw = DrawBrushAdapter(mDraw, object : DrawBrushAdapter.DrawBrushListener {
            override fun select(pos: Int) {
                // Clearing every flag and then setting one leaves exactly one size marked.
                // notifyDataSetChanged then rebinds the whole list so the old highlight goes away.
                for (draw in mDraw) {
                    draw.selected = false
                }
                mDraw[pos].selected = true
                drawErase?.changeDrawSize(mDraw[pos].size)
                mViewAdapterDraw.notifyDataSetChanged()
            }
        })
        mRecyclerViewDraw = drawRecyclerView
        drawRecyclerView.setLayoutManager(mViewManagerDraw)
        drawRecyclerView.setAdapter(mViewAdapterDraw)
    }

    private fun initEraseView() {
        mViewManagerEraser = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)
        // The eraser list keeps its own selection, separate from the brush list, and also starts
        // at size 5.
        mErase[0].selected = true
        mViewAdapterEraser = EraseAdapter(mErase, object : EraseAdapter.EraseListener {
            override fun select(pos: Int) {
                for (erase in mErase) {
                    erase.selected = false
                }
                mErase[pos].selected = true
                drawErase?.changeEraserSize(mErase[pos].size)
                mViewAdapterEraser.notifyDataSetChanged()
            }
        })
        mRecyclerViewEraser = eraseRecyclerView
        eraseRecyclerView.setLayoutManager(mViewManagerEraser)
        eraseRecyclerView.setAdapter(mViewAdapterEraser)
    }

    private fun onDrawClick() {
        // Only the not-selected button has a listener. Switching modes swaps it for its selected
        // twin, so tapping the mode that is already active does nothing. INVISIBLE hides the views
        // but keeps their layout space, so the controls do not shift.
        drawButtonNotSelected.setOnClickListener {
            drawErase?.setDraw()
            transparencyEraser.visibility = View.INVISIBLE
            drawButtonNotSelected.visibility = View.INVISIBLE
            eraseButtonSelected.visibility = View.INVISIBLE
            eraseRecyclerView.visibility = View.INVISIBLE
            drawButtonSelected.visibility = View.VISIBLE
            colorPicker.visibility = View.VISIBLE
            eraseButtonNotSelected.visibility = View.VISIBLE
            drawRecyclerView.visibility = View.VISIBLE
            transparencyColor.visibility = View.VISIBLE
        }
    }

    private fun onEraseClick() {
        // This mirrors onDrawClick: it hides the colour picker, the brush sizes and the draw seek
        // bar, and shows the eraser controls.
        eraseButtonNotSelected.setOnClickListener {
            drawErase?.setErase()
            transparencyColor.visibility = View.INVISIBLE
            drawButtonSelected.visibility = View.INVISIBLE
            colorPicker.visibility = View.INVISIBLE
            eraseButtonNotSelected.visibility = View.INVISIBLE
            drawRecyclerView.visibility = View.INVISIBLE
            drawButtonNotSelected.visibility = View.VISIBLE
            eraseButtonSelected.visibility = View.VISIBLE
            eraseRecyclerView.visibility = View.VISIBLE
            transparencyEraser.visibility = View.VISIBLE
        }
    }

    private fun onColorClick() {
        colorPicker.setOnClickListener {
            val nextPage = Intent(this@DrawActivity, ColorPickerActivity::class.java)
            // The request code must match the check in onActivityResult.
            startActivityForResult(nextPage, Constants.COLOR_PICKER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful colour-picker result that carries the colour extra changes the colour.
        // A cancelled result, or one without the extra, leaves mColor and the brush colour as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.COLOR_PICKER) {
                if (data!!.hasExtra(getString(R.string.flag_color_picked))) {
                    mColor = data.getIntExtra(getString(R.string.flag_color_picked), 0)
                    drawErase?.changeDrawColor(mColor)
                }
            }
        }
    }


    private fun changeDrawTransparency() {
        transparencyColor.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Nothing happens while the thumb is dragged. The alpha is applied only once the touch
            // ends.
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The raw progress is passed on, so a progress of 0 is sent as alpha 0.
                drawErase?.changeDrawAlpha(seekBar?.progress!!)
            }
        })
    }

    private fun changeEraseTransparency() {
        transparencyEraser.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // A progress of 0 is raised to 1, so the eraser is never given an alpha of 0. For
                // example, progress 0 sends 1, and progress 40 sends 40.
                if (seekBar?.progress!! == 0) {
                    drawErase?.changeEraseAlpha(1)
                } else {
                    drawErase?.changeEraseAlpha(seekBar!!.progress)
                }
            }
        })
    }

    private fun initDraw() {
        // This is the only place drawErase is created. Until it runs, the ?. calls in the
        // listeners do nothing and the !! in nextFilterClick would throw.
        drawErase = DrawEraseView(this)
        val imageWidth = resources.displayMetrics.widthPixels - PixelUtil.dpToPx(this, 16)
        val lp = ViewGroup.LayoutParams(imageWidth, imageWidth)
        drawErase!!.setLayoutParams(lp)
        // init gets the same square size as the layout params, so the view and its content match
        // the image shown beneath it in setImage.
        drawErase!!.init(imageWidth, imageWidth)
        drawEraseContainer.addView(drawErase)
    }
}

/*
 * Lets the user choose a color either from a palette wheel or from a horizontal list of previously
 * chosen colors, then returns it to the caller as an OK result and saves an updated history. The
 * history is read from Pref as an int list, mirrored into ColorItem objects for
 * ColorHistoryAdapter, and rewritten on Done with the new color first. The wheel listener and the
 * history click listener share mColor and selected. Each overwrites mColor, and selected holds the
 * index of the tapped history entry, or -1 after a wheel pick.
 */
package com.evmevio.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.evmevio.R
import com.evmevio.adapters.ColorHistoryAdapter
import com.evmevio.helpers.Pref
import com.evmevio.models.ColorItem
import com.skydoves.colorpickerview.ColorPickerView
import com.skydoves.colorpickerview.listeners.ColorListener

class ColorPickerActivity : AppCompatActivity() {

    private lateinit var mHistory: RecyclerView
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private lateinit var mManager: RecyclerView.LayoutManager
    private var secondPalette = false
    private var mColor = 0
    private var mColorsValuesHistory = arrayListOf<Int>()
    private var mColorsHistory = arrayListOf<ColorItem>()
    /**
     * Index of the entry the user tapped, valid in both history lists, or -1. onDone skips this
     * index so that a reused color is moved to the front of the history.
     */
    private var selected = -1
    private var fromHistory = false
    private lateinit var adView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_pick)
        // Runs before init() because loadHistory reads Pref during init.
        Pref.init(this)
        init()
    }


    private fun init() {
        val textHistory = findViewById<TextView>(R.id.textHistory)
        textHistory.typeface = MainActivity.mOswaldBold
        // Order matters here. loadHistory fills mColorsHistory before initHistory hands that list
        // to the adapter, and initHistory assigns the lateinit mHistory that the wheel listener in
        // colorPick uses.
        loadHistory()
        switcher()
        initHistory()
        colorPick()
        adMob()
        onDone()
    }
    private fun adMob(){
        adView = findViewById(R.id.adView)
        adView.loadAd(AdRequest.Builder().build())

    }


    private fun colorPick() {
        findViewById<ColorPickerView>(R.id.colorPickerPick).setColorListener(object: ColorListener {
            override fun onColorSelected(color: Int, fromUser: Boolean) {
                findViewById<ImageView>(R.id.colorPickHolder).setColorFilter(color,PorterDuff.Mode.SRC_ATOP)
                // A wheel pick cancels any history selection, so onDone keeps every stored entry
                // and puts the new color in front of them.
                for(item in mColorsHistory) {
                    item.selected = false
                }
                selected = -1
                mHistory.adapter?.notifyDataSetChanged()
                mColor = color
                fromHistory = false
            }
        })
    }


    private fun switcher() {
        findViewById<ImageView>(R.id.switchWheel).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                // secondPalette records which of the two palettes is shown; each click swaps to
                // the other.
                secondPalette = if (secondPalette) {
                    findViewById<ImageView>(R.id.switchWheel).setImageResource(R.drawable.color_picker_swicher_1)
                    findViewById<ColorPickerView>(R.id.colorPickerPick).setPaletteDrawable(resources.getDrawable(R.drawable.color_picker_wheel_1))
                    false
                } else {
                    findViewById<ImageView>(R.id.switchWheel).setImageResource(R.drawable.color_picker_swicher_2)
                    findViewById<ColorPickerView>(R.id.colorPickerPick).setPaletteDrawable(resources.getDrawable(R.drawable.color_picker_wheel_2))
                    true
                }
            }
        })
    }


    private fun loadHistory() {
        // When the key is absent, the empty default list is kept and no items are built.
        if(Pref.isContain(getString(R.string.key_color_history))) {
            mColorsValuesHistory = Pref.getIntArray(getString(R.string.key_color_history))
        }
        var id = 0
        for(item in mColorsValuesHistory) {
            // Each ColorItem's id equals its position, which is the index select() later receives
            // and uses directly on mColorsHistory.
            val color = ColorItem(id)
            color.value = mColorsValuesHistory[id]
            mColorsHistory.add(color)
            id++
        }
    }

    private fun writeHistory(mTmp: ArrayList<Int>) {
        Pref.setIntArray(getString(R.string.key_color_history),mTmp)
    }


    private fun initHistory() {
        mManager = LinearLayoutManager(this,RecyclerView.HORIZONTAL,false)
        mAdapter = ColorHistoryAdapter(mColorsHistory, object : ColorHistoryAdapter.ColorListener{
            // Only the tapped entry is marked selected and its stored value is previewed. The id
            // is used as a list index, so it must lie in 0 until mColorsHistory.size.
            override fun select(id: Int) {
                for(item in mColorsHistory) {
                    item.selected = false
                }
                mColorsHistory[id].selected = true
                selected = id
                fromHistory = true
                mColor = mColorsHistory[id].value
                findViewById<ImageView>(R.id.colorPickHolder).setColorFilter(mColor,PorterDuff.Mode.SRC_ATOP)
                mAdapter.notifyDataSetChanged()
            }
        })
        val mRecyclerView = findViewById<RecyclerView>(R.id.historyRecycler)
        mRecyclerView.layoutManager = mManager
        mRecyclerView.adapter = mAdapter
        mHistory = mRecyclerView
    }

    private fun onDone() {
        findViewById<ImageView>(R.id.doneBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val mTmp = arrayListOf<Int>()
                mTmp.add(mColor)
                if (mColorsValuesHistory.isNotEmpty()) {
                   // The last stored value is dropped only when more than 20 are stored, so the
                   // list loses at most one entry per save, and the new color then goes in front
                   // of the rest. Example: with stored [A, B, C], tapping B (selected = 1, mColor
                   // = B) gives [B, A, C], while a wheel color X gives [X, A, B, C].
                   val mTmpArray = if (mColorsValuesHistory.size > 20) mColorsValuesHistory.dropLast(1) else mColorsValuesHistory
                    for (i in 0 until mTmpArray.size) {
                        if(i != selected)
                            mTmp.add(mTmpArray[i])
                    }
                }
                writeHistory(mTmp)
                // The picked color goes back to the caller under the flag_color_picked key with
                // RESULT_OK, and the history is already written before finish().
                val intent = Intent(this@ColorPickerActivity,DrawActivity::class.java)
                intent.putExtra(getString(R.string.flag_color_picked),mColor)
                setResult(Activity.RESULT_OK,intent)
                finish()
            }
        })
    }

}

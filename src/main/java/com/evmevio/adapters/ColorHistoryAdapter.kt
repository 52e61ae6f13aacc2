/*
 * Shows a list of colour swatches, one row per ColorItem, and reports taps back by position.
 * onCreateViewHolder inflates view_color, and the holder looks up its image views once.
 * onBindViewHolder tints the swatch with the item's colour value and shows the selector from its
 * selected flag. The adapter never writes selected, so a new selection shows only after the caller
 * updates the items and the rows are rebound.
 */
package com.evmevio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.R
import com.evmevio.models.ColorItem

class ColorHistoryAdapter(private val mColorItems: ArrayList<ColorItem>, private val listener: ColorListener) : RecyclerView.Adapter<ColorHistoryAdapter.ColorHistoryViewHolder>() {

    override fun onBindViewHolder(myViewHolder: ColorHistoryViewHolder, i: Int) {
        myViewHolder.view?.tag = mColorItems[i]
        // value is used as the colour int for the tint, so the same drawable can show any colour.
        myViewHolder.colorHolder?.setColorFilter(mColorItems[i].value)
        myViewHolder.colorView?.visibility = View.VISIBLE

        if (mColorItems[i].selected) {
            myViewHolder.colorSelector?.visibility = View.VISIBLE
        } else {
            myViewHolder.colorSelector?.visibility = View.INVISIBLE
        }

        // The lambda keeps the bind-time index i, which stays right only while rows are not
        // inserted or removed without a rebind.
        myViewHolder.view?.setOnClickListener {
            listener.select(i)
        }
    }

    override fun getItemCount(): Int {
        return mColorItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorHistoryViewHolder {
        val li = LayoutInflater.from(parent.context)
        return ColorHistoryViewHolder(li, parent)
    }

    class ColorHistoryViewHolder(li: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(li.inflate(R.layout.view_color, parent, false)) {
        var view: View? = null
        var colorHolder: ImageView? = null
        var colorView: ImageView? = null
        var colorSelector: ImageView? = null

        init {
            view = itemView
            colorHolder = itemView.findViewById(R.id.colorHolder)
            colorView = itemView.findViewById(R.id.colorSelectors)
            colorSelector = itemView.findViewById(R.id.colorSelector)
        }
    }

    /**
     * Gets the adapter position of the tapped swatch.
     */
    interface ColorListener {
        fun select(position: Int)
    }
}

/*
 * Shows filter previews from a mixed list, handing construction and the native ad settings to
 * AdapterWithNative and filling only Bitmap entries itself. A tap hides the selector last shown,
 * toggles the tapped one, records its position and calls pickFilter. The recorded position is
 * checked again on every bind, so a recycled row shows the selector only when it is bound at that
 * same position.
 */
package com.evmevio.adapters

import android.app.Activity
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.R

class FiltersAdapter(
    mCon: Activity,
    private val mList: ArrayList<Any>,
    private var listener: FilterAdapterListener,
    nativeAdSettings: AdapterWithNative.NativeAdSettings,
    isBigNative: Boolean
) :
    AdapterWithNative(mCon, mList, nativeAdSettings, isBigNative) {
    val context: Activity
    /**
     * Holds the last tapped position, or -1 before any tap.
     */
    private var positionClicked = -1

    override fun createViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent!!.context)
            .inflate(R.layout.view_filter, parent, false)
        return MyViewHolder(view)
    }

    interface FilterAdapterListener {
        fun pickFilter(position: Int)
    }

    inner class MyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var mFilterView: ImageView
        var mFilterSelector: ImageView

        init {
            mFilterView = v.findViewById(R.id.filter)
            mFilterSelector = v.findViewById(R.id.filerSelector)
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun bind(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        super.bind(viewHolder, position)
        // Entries that are not Bitmaps get only super.bind and are never cast to MyViewHolder.
        if (mList[position] is Bitmap) {
            val vh1 = viewHolder as MyViewHolder
            val item = mList[position]
            vh1.mFilterView.setImageBitmap(item as Bitmap)
            vh1.mFilterView.setOnClickListener {
                // Only the one selector view shown last is hidden, so the other rows stay as they
                // are until they are rebound.
                if (previouslyClickedFilter != null) {
                    previouslyClickedFilter!!.visibility = View.INVISIBLE
                }
                if (vh1.mFilterSelector.visibility == View.INVISIBLE) {
                    vh1.mFilterSelector.visibility = View.VISIBLE
                } else {
                    vh1.mFilterSelector.visibility = View.INVISIBLE
                }
                positionClicked = position
                previouslyClickedFilter = vh1.mFilterSelector
                listener.pickFilter(position)
            }
            // Every bind sets visibility, so a holder reused for another position drops a selector
            // it showed before.
            if (positionClicked != -1 && positionClicked == position) {
                vh1.mFilterSelector.visibility = View.VISIBLE
            } else {
                vh1.mFilterSelector.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Holds the selector ImageView shown by the last tap, kept so the next tap can hide it.
     */
    private var previouslyClickedFilter: ImageView? = null

    init {
        context = mCon
    }
}

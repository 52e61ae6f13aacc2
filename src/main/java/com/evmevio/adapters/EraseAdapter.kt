/*
 * Lists eraser sizes as rows, each showing a fixed size drawable chosen by its position and a
 * selector shown from the DrawErase item's selected flag. Taps report the row position to
 * EraseListener. The adapter only reads the list and never changes selected, so the highlighted
 * eraser changes only after the caller updates the items and rebinds.
 */
package com.evmevio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.R
import com.evmevio.models.DrawErase

class EraseAdapter(private val mErase: ArrayList<DrawErase>, private val listener: EraseListener) : RecyclerView.Adapter<EraseAdapter.EraseViewHolder>() {

    override fun onBindViewHolder(myViewHolder: EraseViewHolder, i: Int) {
        // The row is tagged with its DrawErase item so code holding the View can reach it.
        myViewHolder.view?.tag = mErase[i]

        // The icon follows the position, not the item: position 0 shows erase_size_1. Positions
        // past 5 get no call and keep the recycled view's previous image.
        when (i) {
            0 -> myViewHolder.hold?.setImageResource(R.drawable.erase_size_1)
            1 -> myViewHolder.hold?.setImageResource(R.drawable.erase_size_2)
            2 -> myViewHolder.hold?.setImageResource(R.drawable.erase_size_3)
            3 -> myViewHolder.hold?.setImageResource(R.drawable.erase_size_4)
            4 -> myViewHolder.hold?.setImageResource(R.drawable.erase_size_5)
            5 -> myViewHolder.hold?.setImageResource(R.drawable.erase_size_6)
        }

        // Setting visibility in both branches keeps recycled rows from showing an old selector.
        if (mErase[i].selected) {
            myViewHolder.selector?.visibility = View.VISIBLE
        } else {
            myViewHolder.selector?.visibility = View.INVISIBLE
        }

        // The click reports the index captured when the row was bound.
        myViewHolder.view?.setOnClickListener {
            listener.select(i)
        }
    }

    override fun getItemCount(): Int {
        return mErase.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EraseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return EraseViewHolder(inflater, parent)
    }

    class EraseViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_erase, parent, false)) {
        var view: View? = null
        var hold: ImageView? = null
        var selector: ImageView? = null

        init {
            view = itemView
            hold = itemView.findViewById(R.id.erase)
            selector = itemView.findViewById(R.id.eraseSelector)
        }
    }
    interface EraseListener {
        fun select(position: Int)
    }
}

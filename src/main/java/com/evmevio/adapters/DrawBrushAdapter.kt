/*
 * Lists brush sizes as rows, each showing a fixed size drawable chosen by its position and a
 * selector shown from the DrawErase item's selected flag. Taps report the row position to
 * DrawBrushListener. The adapter only reads the list and never changes selected, so the caller
 * must update the items and rebind before the highlighted brush changes.
 */
package com.evmevio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.R
import com.evmevio.models.DrawErase

class DrawBrushAdapter(private val mDraw: ArrayList<DrawErase>, private val listener: DrawBrushListener) : RecyclerView.Adapter<DrawBrushAdapter.DrawBrushViewHolder>() {

    override fun onBindViewHolder(myViewHolder: DrawBrushViewHolder, i: Int) {
        // The row is tagged with its DrawErase item so code holding the View can reach it.
        myViewHolder.view?.tag = mDraw[i]

        // Picks the icon by position, not by item data: position 2 shows brush_size_3. Positions
        // past 5 get no call and keep whatever image the recycled view already had.
        when (i) {
            0 -> myViewHolder.hold?.setImageResource(R.drawable.brush_size_1)
            1 -> myViewHolder.hold?.setImageResource(R.drawable.brush_size_2)
            2 -> myViewHolder.hold?.setImageResource(R.drawable.brush_size_3)
            3 -> myViewHolder.hold?.setImageResource(R.drawable.brush_size_4)
            4 -> myViewHolder.hold?.setImageResource(R.drawable.brush_size_5)
            5 -> myViewHolder.hold?.setImageResource(R.drawable.brush_size_6)
        }

        // Both branches set visibility, so a recycled row never keeps a stale selector.
        if (mDraw[i].selected) {
            myViewHolder.selector?.visibility = View.VISIBLE
        } else {
            myViewHolder.selector?.visibility = View.INVISIBLE
        }

        // The click passes the index captured at bind time.
        myViewHolder.view?.setOnClickListener {
            listener.select(i)
        }
    }

    override fun getItemCount(): Int {
        return mDraw.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawBrushViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return DrawBrushViewHolder(layoutInflater, parent)
    }
    class DrawBrushViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_draw, parent, false)) {
        var view: View? = null
        var hold: ImageView? = null
        var selector: ImageView? = null
        init {
            view = itemView
            hold = itemView.findViewById(R.id.brush)
            selector = itemView.findViewById(R.id.brushSelector)
        }
    }
    interface DrawBrushListener {
        fun select(position: Int)
    }
}

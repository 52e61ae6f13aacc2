/*
 * Shows the font choices as a list of rows, one per Font. Each row displays a selection marker
 * when its Font is flagged as selected. Tapping a row reports that row's position to a
 * FontListener. The row text takes one of the shared typefaces held on MainActivity, and the
 * typeface is chosen by position rather than by the Font object.
 */
package com.evmevio.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.R
import com.evmevio.activities.MainActivity
import com.evmevio.models.Font

class FontAdapter(private val mFonts: ArrayList<Font>,
    private val listener: FontListener) :
    RecyclerView.Adapter<FontAdapter.FontViewHolder>() {

    /**
     * The adapter never changes Font.selected itself, so the marker moves only after the listener
     * updates the flags and the affected rows are bound again.
     */
    interface FontListener {
        fun select(position: Int)
    }
    override fun getItemCount(): Int {
        return mFonts.size
    }

    override fun onBindViewHolder(holder: FontViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // The tag carries the Font bound to this row, so code holding only the view can reach its
        // model.
        holder.view?.tag = mFonts[position]
        // INVISIBLE rather than GONE keeps the marker's space, so selected and unselected rows
        // keep the same layout.
        if (mFonts[position].selected) holder.selector?.visibility = View.VISIBLE
        else holder.selector?.visibility = View.INVISIBLE
        // The click handler captures the position at bind time, which is why the lint warning on
        // the parameter is suppressed.
        holder.view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.select(position)
            }

        })
        // The typeface depends only on the index, so mFonts must be in the same order as these
        // cases; for example, index 3 always shows the Lobster typeface.
        when (position) {
            0 -> holder.fontView?.typeface = MainActivity.mAmatic
            1 -> holder.fontView?.typeface = MainActivity.mCinzel
            2 -> holder.fontView?.typeface = MainActivity.mIndieFlower
            3 -> holder.fontView?.typeface = MainActivity.mLobster
            4 -> holder.fontView?.typeface = MainActivity.mMontserrat
            5 -> holder.fontView?.typeface = MainActivity.mOpenSans
            6 -> holder.fontView?.typeface = MainActivity.mOswaldRegular
            7 -> holder.fontView?.typeface = MainActivity.mPlayfair
            8 -> holder.fontView?.typeface = MainActivity.mRoboto
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return FontViewHolder(
            layoutInflater,
            parent
        )
    }

    class FontViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.view_font, parent, false)) {
        var view: View? = null
        var selector: ImageView? = null
        var fontView: TextView? = null
        init {
            view  = itemView
            selector = itemView.findViewById(R.id.fontSelector)
            fontView = itemView.findViewById(R.id.fontS)
        }
    }
}

/*
 * Shows a mixed list in which StickerFrame entries appear as frame thumbnails with a selection
 * marker. Every position is first passed to the AdapterWithNative base, which receives the same
 * list and the native ad settings. Tapping a frame row reports its position in the mixed list to a
 * FrameListener.
 */
package com.evmevio.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evmevio.R
import com.evmevio.models.StickerFrame

class FrameAdapter(activity: Activity, private val mFrames: ArrayList<Any>,
    private val listener: FrameListener,
    nativeAdSettings: AdapterWithNative.NativeAdSettings, isBigNative: Boolean) : AdapterWithNative(activity,mFrames,
    nativeAdSettings,isBigNative) {
    /**
     * The count includes non-StickerFrame entries, so the positions given to the listener index
     * the whole mixed list.
     */
    override fun getItemCount(): Int {
        return mFrames.size
    }

    interface FrameListener {
        fun select(position: Int)
    }
    override fun bind(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        // The base bind runs for every position before this adapter's StickerFrame-only handling.
        super.bind(viewHolder, position)
        if (mFrames[position] is StickerFrame){
            viewHolder as FrameViewHolder
            viewHolder.view.tag = mFrames[position]
            // icon must be non-null for a StickerFrame, or the !! throws.
            viewHolder.frame.setImageResource((mFrames[position] as StickerFrame).icon!!)
            if ((mFrames[position] as StickerFrame).selected) viewHolder.selector.visibility = View.VISIBLE
            else viewHolder.selector.visibility = View.INVISIBLE
            viewHolder.view.setOnClickListener {
                listener.select(position)
            }

        }

    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The row is inflated with the parent's layout params but not attached, which is the form
        // RecyclerView requires.
        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.view_frame, parent, false)
        return FrameViewHolder(view)
    }

    class FrameViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v
        var selector: ImageView = v.findViewById(R.id.frameSelector)
        var frame: ImageView = v.findViewById(R.id.frame)
    }
}

/*
 * Shows a mixed list in which StickerFrame entries appear as sticker images with a selection
 * marker. Other entries are left to the AdapterWithNative base, which gets the same list and the
 * native ad settings and binds every position first. Tapping a sticker row sends its position in
 * the mixed list to a StickerListener, which must update the selected flags itself.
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

class StickerAdapter(activity: Activity, private val mStickerFrames: ArrayList<Any>,
    private val listener: StickerListener,
    nativeAdSettings: AdapterWithNative.NativeAdSettings, isBigNative: Boolean) :
    AdapterWithNative(activity,mStickerFrames,
        nativeAdSettings,isBigNative) {
    /**
     * The count covers all entries, including ones that are not StickerFrame, so the positions
     * passed to the listener index the mixed list.
     */
    override fun getItemCount(): Int {
        return mStickerFrames.size
    }

    interface StickerListener {
        fun select(position: Int)
    }

    override fun bind(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        // The base bind runs first for every position, and only StickerFrame entries get the
        // sticker-specific binding below.
        super.bind(viewHolder, position)
        if (mStickerFrames[position] is StickerFrame){
            // The cast relies on a StickerViewHolder having been created for every StickerFrame
            // position.
            viewHolder as StickerViewHolder
            viewHolder.view.tag = mStickerFrames[position]
            // Stickers show rawId, unlike frames, which show icon; a null rawId makes the !!
            // throw.
            viewHolder.sticker.setImageResource((mStickerFrames[position] as StickerFrame).rawId!!)
            if ((mStickerFrames[position] as StickerFrame).selected) viewHolder.selector.visibility = View.VISIBLE
            else viewHolder.selector.visibility = View.INVISIBLE
            viewHolder.view.setOnClickListener {
                listener.select(position)
            }

        }

    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The view is inflated against the parent without attaching it, as RecyclerView requires.
        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.view_sticker, parent, false)
        return StickerViewHolder(view)
    }

    class StickerViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v
        var selector: ImageView = v.findViewById(R.id.stickerSelector)
        var sticker: ImageView = v.findViewById(R.id.sticker)
    }

}

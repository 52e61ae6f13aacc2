/*
 * Shows a row of colour swatches from a ColorItem list and reports taps to a ColorListener. The
 * adapter reads each item's pick and selected flags but never changes them, so the listener owner
 * must update the list and rebind to move the selection. A pick item shows a colour-picker icon,
 * and a tap on it first calls selector and then starts ColorPickerActivity for a result with
 * request code Constants.COLOR_PICKER_FROM_TEXT, which the hosting activity receives. Taps on any
 * other item call select.
 */
package com.evmevio.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.evmevio.R
import com.evmevio.activities.ColorPickerActivity
import com.evmevio.helpers.Constants
import com.evmevio.models.ColorItem

class ColorAdapter(
    private val activity: Activity,
    private val mColorItems:ArrayList<ColorItem>,
    private val listener: ColorListener
) :RecyclerView.Adapter<ColorAdapter.ColorViewHolder>() {
    override fun getItemCount(): Int {
        return mColorItems.size
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        // The row's view carries its ColorItem as a tag.
        holder.view?.tag=mColorItems[position]
        // Holders are recycled, so each branch sets both the image and the tint.
        if(mColorItems[position].pick) {
            holder.colorHolder?.setImageResource(R.drawable.color_picker_small)
            holder.colorHolder?.clearColorFilter()
        } else {
            holder.colorHolder?.setImageResource(R.drawable.swatch)
            // The swatch image is tinted with the item's colour value.
            holder.colorHolder?.setColorFilter(mColorItems[position].value)
        }
        // The whiteColor overlay shows only on the first swatch, whatever its colour.
        if(position==0)
            holder.whiteColor?.visibility=View.VISIBLE
        else
            holder.whiteColor?.visibility=View.INVISIBLE
        if(mColorItems[position].selected) {
            holder.selector?.visibility = View.VISIBLE
        }else
            holder.selector?.visibility=View.INVISIBLE
        // A new listener is set on each bind and keeps the position from that bind.
        holder.view?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if(mColorItems[position].pick) {
                    // The listener hears about the picker tap before the picker activity starts.
                    listener.selector(position)
                    val intent= Intent(activity, ColorPickerActivity::class.java)
                    activity.startActivityForResult(intent, Constants.COLOR_PICKER_FROM_TEXT)
                }
                else {
                    listener.select(position)
                }
            }

        })
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ColorViewHolder(inflater, parent)
    }



    /**
     * Implemented by the owner of the list: select for a plain swatch tap, selector for a tap on
     * the picker item.
     */
    interface ColorListener{
        fun select(position: Int)
        fun selector(position: Int)
    }

    /**
     * Views are looked up once per holder. The fields are nullable, so a missing id leaves that
     * part unset instead of failing.
     */
    class ColorViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(
        inflater.inflate(R.layout.view_color, parent, false)){
        var colorHolder: ImageView?=null
        var selector:ImageView?=null
        var whiteColor:ImageView?=null
        var view:View?=null
        init {
            colorHolder=itemView.findViewById(R.id.colorHolder)
            selector=itemView.findViewById(R.id.colorSelector)
            whiteColor=itemView.findViewById(R.id.colorSelectors)
            view=itemView
        }

    }
}

/*
 * Shows a grid of photo thumbnails and tracks which ones the user has selected. mData can hold
 * entries that are not Photo objects; every entry is first handed to the base class's bind, and
 * only Photo entries are filled in here. Selection is stored as indexes into items, not as adapter
 * positions. onClick uses the position stored in a view tag to find the entry in mData, then
 * either toggles its selection or reports the click through clickListener. setMultiSelect,
 * selectAllPhotos and deselectAllPhotos change that state and then redraw the list.
 */
package com.example.gallerylibrary.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.gallerylibrary.R
import com.example.gallerylibrary.helpers.HelperManager
import com.example.gallerylibrary.model.NativeAdSettings
import com.example.gallerylibrary.model.Photo
import com.example.gallerylibrary.views.CustomGalleryView

class PhotoAdapterGallery(private val activity: Activity, private var items: List<Photo>, private val imageSize: Int, private val galleryType:Int=1, private var clickListener: CustomGalleryView.CustomGallery?=null, private val maxSelectedItems: Int , private var mData:ArrayList<Any>,nativeAdSettings:com.example.gallerylibrary.model.NativeAdSettings) : AdapterWithNativeGallery(activity,mData,nativeAdSettings),View.OnClickListener {

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?, viewType: Int):RecyclerView.ViewHolder {
        return ThumbViewHolder(inflater.inflate(R.layout.thumb_photo_item_lib, parent, false))
    }


    private var isMultiSelectEnabled=false
    /**
     * Holds indexes into items in the order they were selected. Since indexOf is used to find
     * them, duplicate equal photos share the first matching index.
     */
    private val selectedItems = ArrayList<Int>()

    class ThumbViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val clPhotoHolder:ConstraintLayout=view.findViewById(R.id.clPhotoHolder)
        val ivPhoto: ImageView =view.findViewById(R.id.ivPhoto)
        val ivCheckBox: ImageView =view.findViewById(R.id.ivCheckBoxPhoto)
        val ivPlayVideo: ImageView =view.findViewById(R.id.ivPlayVideo)
    }

    override fun bind(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        super.bind(viewHolder,position)

        if(mData[position] is Photo){
            val holder=viewHolder as ThumbViewHolder
            val photo= mData[position] as Photo



            // Makes the cell a square of imageSize, with the image at 97% of that size. For
            // imageSize 300 the image is 291 by 291.
            holder.clPhotoHolder.layoutParams.width=imageSize
            holder.clPhotoHolder.layoutParams.height=imageSize

            holder.ivPhoto.layoutParams.width=(0.97f*imageSize).toInt()
            holder.ivPhoto.layoutParams.height=(0.97f*imageSize).toInt()

            // A selected photo always shows the checked box. An unselected one shows an empty box
            // only in multi-select mode; otherwise the box is hidden but still takes up space.
            if(selectedItems.contains(items.indexOf(photo))){
                holder.ivCheckBox.visibility= View.VISIBLE
                holder.ivCheckBox.setImageResource(R.drawable.selected)
            }else if(isMultiSelectEnabled){
                holder.ivCheckBox.visibility= View.VISIBLE
                holder.ivCheckBox.setImageResource(R.drawable.not_selected)
            }else{
                holder.ivCheckBox.visibility= View.INVISIBLE
            }

        val options:RequestOptions = RequestOptions.overrideOf(holder.ivPhoto.width, holder.ivPhoto.height).placeholder(R.drawable.default_error).error(R.drawable.default_error)

            // Type 1 loads GIF files as animations and other files as bitmaps. Type 2 loads
            // photo.id converted to an Int, and type 3 loads the path as a bitmap. Any other value
            // loads nothing.
            if(galleryType==1) {

                if (photo.path.endsWith(".gif")){
                    Glide.with(activity).asGif().apply(options).load(photo.path).into(holder.ivPhoto)
                }else{
                    Glide.with(activity).asBitmap().apply(options).load(photo.path).into(holder.ivPhoto)
                }
            }else if(galleryType==2) {
                Glide.with(activity).asBitmap().apply(options).load(photo.id.toInt()).into(holder.ivPhoto)
            }else if(galleryType==3){
                Glide.with(activity).asBitmap().apply(options).load(photo.path).into(holder.ivPhoto)
            }
            if(photo.mimeType.startsWith("video")){
                holder.ivPlayVideo.visibility=View.VISIBLE
            }else{
                holder.ivPlayVideo.visibility=View.GONE
            }

            holder.ivPhoto.setOnClickListener(this)


            // Stores the adapter position so onClick can find this entry in mData again.
            holder.ivPhoto.setTag(R.string.imageTagPhotoAdapter,position)

        }

    }

    override fun getItemCount(): Int {
        return mData.size
    }

    @SuppressLint("CheckResult")
    override fun onClick(v: View?) {
        val position= v?.getTag(R.string.imageTagPhotoAdapter).toString().toInt()
        // Converts the adapter position into the photo's index in items, which is what
        // selectedItems and clickListener use.
        val pos = items.indexOf(mData[position] as Photo)
        if (isMultiSelectEnabled) {
            if (selectedItems.contains(pos)) {
                selectedItems.remove(pos)
                notifyItemChanged(position)
            } else {
                // A maxSelectedItems of 0 means there is no limit. For a limit of 3 with 3 already
                // selected, the fourth tap shows a toast instead of selecting.
                if (maxSelectedItems == 0 || selectedItems.size < maxSelectedItems) {
                    selectedItems.add(pos)
                } else {

                    Toast.makeText(
                        activity.applicationContext,
                        activity.resources.getString(R.string.txtMaximumSelectedPhotos) +" "+ maxSelectedItems.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Runs whether or not the add succeeded, so the cell is redrawn either way.
                notifyItemChanged(position)
            }
        } else {
            // The callback is skipped whenever HelperManager.isCrazyTesterClickDetected() returns
            // true.
            if (!HelperManager.isCrazyTesterClickDetected()) {
                if(galleryType==2){
                    // Type 2 reports the id as a string; the other types report the file path.
                    // Both also pass the index in items.
                    clickListener?.onPhotoClick(items[pos].id.toString(), pos)
                }else{
                   clickListener?.onPhotoClick(items[pos].path,pos)
                }

            }
        }

    }


    /**
     * Builds a new list on each read, in selection order. It holds the Int id for type 2 and the
     * path for the other types.
     */
    val selectedPaths:List<Any> get(){
        val selectedPaths:ArrayList<Any> = ArrayList()
        for(index in selectedItems){
            if(galleryType==2){
                selectedPaths.add(items[index].id.toInt())
            }else{
                selectedPaths.add(items[index].path)
            }

        }
        return selectedPaths
    }


    fun setMultiSelect(isEnabled:Boolean) {
        isMultiSelectEnabled=isEnabled
        notifyDataSetChanged()
    }

    /**
     * Only mData is replaced. items and selectedItems stay the same, so existing selections still
     * refer to indexes in items.
     */
    fun setNewData(newItems:ArrayList<Any>){
        mData=newItems
        notifyDataSetChanged()
    }

    fun deselectAllPhotos(){
        selectedItems.clear()
        notifyDataSetChanged()
    }

    // Selects every shown photo; if all of them were already selected, deselects them instead.
    fun selectAllPhotos(){
        // Starts as true and becomes false as soon as any shown photo is newly selected. Example:
        // photos at indexes 0, 1 and 2 with only 0 selected ends as 0, 1 and 2 all selected. If
        // all three were already selected, all three are removed.
        var shouldDeselect=true
        // The indexes that were already selected, used only for the deselect case.
        var alreadySelected= ArrayList<Int>()
        var size = mData.size
        for(i in 0 until size){
            if (mData[i] is Photo) {
                if(!selectedItems.contains(items.indexOf(mData[i] as Photo))){
                    shouldDeselect=false
                    selectedItems.add(items.indexOf(mData[i] as Photo))
                    continue
                }
            }
            if (mData[i] is Photo) {
                alreadySelected.add(items.indexOf(mData[i] as Photo))
            }
        }
        if(shouldDeselect){
            selectedItems.removeAll(alreadySelected)
        }
        notifyDataSetChanged()
    }

    fun isSomePhotosSelected():Boolean{
        return selectedItems.size>0
    }

    fun numberOfSelectedPhotos():Int{
        return selectedItems.size
    }

    /**
     * Returns the live internal list, so changes made by the caller affect the adapter's
     * selection.
     */
    val selectedItemsIndexes:ArrayList<Int> get(){
        return selectedItems
    }
}

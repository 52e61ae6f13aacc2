/*
 * Lists photo folders by name and highlights the chosen one. A tap stores the tapped position,
 * redraws the old and the new row so the highlight moves, and then passes the chosen folder to
 * CustomGalleryView.onFolderClick. The two getters return the current choice.
 */
package com.example.gallerylibrary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.example.gallerylibrary.R
import com.example.gallerylibrary.model.GalleryStyle
import com.example.gallerylibrary.model.PhotoFolder
import com.example.gallerylibrary.views.CustomGalleryView

import me.grantland.widget.AutofitTextView

class PhotoFolderAdapter(private val items: List<PhotoFolder>,private val customGallery: CustomGalleryView,private val galleryStyle: GalleryStyle) : RecyclerView.Adapter<PhotoFolderAdapter.PhotoFoldersViewHolder>(), View.OnClickListener {

    /**
     * Starts at 0, so the first folder is highlighted at first. The getters below need items to be
     * non-empty.
     */
    private var selectedFolder=0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoFoldersViewHolder {
        return PhotoFoldersViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.photo_folder_item_lib, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PhotoFoldersViewHolder, position: Int) {
            holder.tvFolderName.text=items[position].name
            holder.tvFolderName.typeface=galleryStyle.typeface

            if(selectedFolder==position){
                holder.clPhotoFolderHolder.setBackgroundColor(galleryStyle.colorGallerySelectedFolder)
            }else{
                holder.clPhotoFolderHolder.setBackgroundColor(galleryStyle.colorGalleryNotSelectedFolder)
            }

            // The position is stored in a tag so the single shared onClick can tell which row was
            // tapped.
            holder.clPhotoFolderHolder.setTag(R.string.imageTagPhotoAdapter,position)
            holder.clPhotoFolderHolder.setOnClickListener(this)



    }

    override fun onClick(v: View?) {
        val position= v?.getTag(R.string.imageTagPhotoAdapter).toString().toInt()
        val oldSelectedFolder=selectedFolder
        selectedFolder=position
        // Both rows are refreshed: the old one loses its selected colour and the new one gains it.
        // If the same row is tapped again, it is simply redrawn twice.
        notifyItemChanged(oldSelectedFolder)
        notifyItemChanged(selectedFolder)
        // The callback runs after the selection state has changed, so calls to getSelectedFolder
        // from inside it return the new folder.
        customGallery.onFolderClick(items[selectedFolder])
    }

    class PhotoFoldersViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvFolderName: AutofitTextView =view.findViewById(R.id.tvFolderName)
        val clPhotoFolderHolder: ConstraintLayout =view.findViewById(R.id.clPhotoFolderHolder)
    }

    fun getSelectedFolderName():String{
        return items[selectedFolder].name
    }

    fun getSelectedFolder():PhotoFolder{
        return items[selectedFolder]
    }
}

package com.example.gallerylibrary.model

/**
 * Where the gallery takes its media from and how it is picked.
 */
data class GallerySetup(
    var spanSize: Int = 3,
    //0 combo box, 1 multiselect, 2 single select
    var gallerySelectMode: Int = 0,
    //0 means no limit
    var maxSelectedItems: Int = 0,
    //0 photos, 1 videos, 2 photos and videos, 3 directory, 4 directories, 5 drawables, 6 assets
    var galleryGetMethodType: Int = 0,
    var nativeAfterXRows: Int = 3,
    var path: String = "",
    var prefixName: String = "",
    var listOfMimeTypes: ArrayList<String> = ArrayList(),
    var listOfExtension: ArrayList<String> = ArrayList(),
    var listOfCustomPaths: ArrayList<String> = ArrayList(),
    var listOfDrawableIds: ArrayList<Int> = ArrayList(),
    var isDeleteEnabled: Boolean = false
)

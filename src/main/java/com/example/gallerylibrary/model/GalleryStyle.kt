package com.example.gallerylibrary.model

import android.graphics.Color
import android.graphics.Typeface

/**
 * Colors and font of the gallery.
 */
data class GalleryStyle(
    var colorGalleryHeader: Int = Color.DKGRAY,
    var colorGalleryBackground: Int = Color.BLACK,
    var colorGalleryFoldersBackground: Int = Color.DKGRAY,
    var colorGallerySelectedFolder: Int = Color.GRAY,
    var colorGalleryNotSelectedFolder: Int = Color.DKGRAY,
    var typeface: Typeface = Typeface.DEFAULT
)

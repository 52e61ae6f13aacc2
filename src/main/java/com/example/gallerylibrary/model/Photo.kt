package com.example.gallerylibrary.model

/**
 * One listed image. Equality is by value, so a Photo is found again in a list by its fields.
 */
data class Photo(
    val id: Long,
    val path: String,
    val folderId: Long,
    val folderName: String,
    val mimeType: String
)

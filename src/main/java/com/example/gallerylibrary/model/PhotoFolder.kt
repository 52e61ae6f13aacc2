package com.example.gallerylibrary.model

/**
 * Equality is by value, so a folder met again in the cursor is not listed twice.
 */
data class PhotoFolder(val id: Long, val name: String)

/*
 * Distinct integer codes from 1 through 15, named for camera, gallery and album permission
 * outcomes, the follow-up after each source, and the two color picker cases.
 */
package com.evmevio.helpers

class Constants {

    companion object {
        const val CAMERA_PERMISSION = 1
        const val GALLERY_PERMISSION = 2
        const val CAMERA_PERMISSION_DENIED = 3
        const val GALLERY_PERMISSION_DENIED = 4
        const val MY_ALBUM_PERMISSION = 5
        const val MY_ALBUM_PERMISSION_DENIED = 6
        const val AFTER_CAMERA = 7
        const val AFTER_GALLERY = 8
        const val AFTER_MY_ALBUM = 9
        const val MY_ALBUM_CONST = 10
        const val COLOR_PICKER = 11
        const val COLOR_PICKER_FROM_TEXT = 12
        const val CAMERA_READ_WRITE = 13
        const val CAMERA_WRITE = 14
        const val CAMERA_WRITE_DENIED = 15
    }
}

/*
 * Creates JPEG files in a Pictures subfolder named after the app on external storage, making the
 * folder when needed before each file is named. File names carry a millisecond timestamp. Only the
 * latest share copy is remembered, so deleteTmp removes just that one.
 */
package com.evmevio.helpers

import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.evmevio.activities.MainActivity
import java.io.File
import java.io.FileOutputStream

class FileManager(private val activity: Activity) {

    private var tmpFile: File? = null
    private val child = File.separator + "Pictures" + File.separator + MainActivity.appName
    private val pathFile = Environment.getExternalStorageDirectory().absolutePath + child

    /**
     * Create app directory
     */
    private fun createDir() {
        val direct =
            File(Environment.getExternalStorageDirectory(), child)
        if (!direct.exists()) direct.mkdirs()
    }

    /**
     * Create file for a saved image
     */
    fun createSaveImage(): File {
        createDir()
        // Returns a path only; nothing is written until saveImage.
        return File(pathFile + "/" + "PES_" + System.currentTimeMillis() + ".jpg")
    }

    fun createTmpImage(m: Bitmap): File {
        createDir()
        // Overwrites the previous share file reference, so deleteTmp can no longer remove the
        // earlier file.
        tmpFile = File(pathFile + "/" + "PES_Share" + System.currentTimeMillis() + ".jpg")
        // Write errors propagate to the caller here, whereas saveImage catches them and reports
        // them with a toast.
        FileOutputStream(tmpFile).use {
            m.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.flush()
        }
        return tmpFile!!
    }

    fun saveImage(f: File, m: Bitmap) {
        try {
            FileOutputStream(f).use {
                m.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }
            Toast.makeText(activity, "Image saved!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.d("exceptionnew", e.toString())
            Toast.makeText(activity, "Image not saved!", Toast.LENGTH_SHORT).show()
        }
    }

    fun deleteTmp() {
        tmpFile?.delete()
    }

}

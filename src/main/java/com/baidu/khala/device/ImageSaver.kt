/*
 * Copies an image file into the Pictures folder on external storage under a jpg name and
 * broadcasts the new file's URI so gallery apps can list it. saveImageToGallery builds the target
 * path through createImageFile, copies the bytes from channel to channel, closes both channels and
 * then sends the broadcast.
 */
package com.baidu.khala.device

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

class ImageSaver {
    private fun createImageFile(suffixName: String, fileName: String?): File {
        val rootDir = Environment.getExternalStorageDirectory().absolutePath +
                File.separator +
                Environment.DIRECTORY_PICTURES
        val f = File(rootDir)
        if (!f.exists()) {
            f.mkdir()
        }
        // With no fileName, the current time in milliseconds becomes the name. A fileName "cat"
        // with the suffix "jpg" gives "cat.jpg".
        val name = fileName ?: System.currentTimeMillis().toString()


        val imageFileName = if (suffixName.isNotEmpty()) "$name.$suffixName" else name

        return File(f, imageFileName)
    }

    fun saveImageToGallery(context: Context, sourcePath: String?, fileName: String?): Boolean {
        val destImageFile = createImageFile("jpg", fileName)
        val src: FileChannel
        val dst: FileChannel
        try {
            src = FileInputStream(sourcePath).channel
            dst = FileOutputStream(destImageFile).channel
            src.transferTo(0, src.size(), dst)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        // The channels are closed only after a successful copy. A failure while closing is logged,
        // and the method still returns true.
        try {
            src.close()
            dst.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destImageFile))) // MediaScanner扫描保存的图片
        return true
    }
}

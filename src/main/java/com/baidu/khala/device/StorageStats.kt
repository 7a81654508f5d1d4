/*
 * Reports free and total external storage in bytes as block size times block count. For example,
 * 1000 blocks of 4096 bytes give 4096000.0.
 */
package com.baidu.khala.device

import android.os.Environment
import android.os.StatFs

class StorageStats {
    fun getAvailableBytes(): Double {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        return (stat.blockSizeLong * stat.availableBlocksLong).toDouble()
    }

    fun getTotalBytes(): Double {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        return (stat.blockSizeLong * stat.blockCountLong).toDouble()
    }
}

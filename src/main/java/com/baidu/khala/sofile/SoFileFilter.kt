/*
 * Reports a status code for each requested native library name through the callback. It asks
 * SoLoader to load only names that are not already present and that appear in the joined exclude
 * string. Names the loader already has, and names that do not match, are marked 0. When files are
 * handed to the loader, the callback gets the map from onStart, and later onError and onSkipped
 * calls change that same map object.
 */
package com.baidu.khala.sofile

import com.baidu.khala.ArrayConstants
import app.runtime.core.context.holder.AppContextHolder
import soloader.impl.SoLoader

object SoFileFilter {

    fun checkSoFiles(
        soFiles:ArrayList<String>,
        callback: ((Map<String, Int>) -> Unit)?
    ) {
        if (soFiles.isEmpty()) {
            callback?.invoke(mapOf())
            return
        }

        val map = HashMap<String, Int>()

        val excludeSoNames = ArrayConstants.EMPTY_STRINGS

        // With no exclude names, every requested name is marked 0 and nothing is loaded.
        if (excludeSoNames.isEmpty()) {
            for (file in soFiles) {
                map[file] = 0
            }
            callback?.invoke(map)
            return
        }

        // Each name gets a leading underscore, so names a and b give "_a_b".
        val excludeStr = buildString {
            for (i in excludeSoNames.indices) {
                append("_${excludeSoNames[i]}")
            }
        }

        val files = mutableListOf<SoLoader.SoFile>()
        val loader = SoLoader.getInstance(AppContextHolder.getAppContext())
        for (file in soFiles) {
            val soFile = SoLoader.SoFile(file)
            if (loader.hasSo(soFile)) {
                map[file] = 0
                continue
            }
            // only files named in the joined exclude list are passed to the loader
            if (excludeStr.indexOf(file) != -1) {
                // The check is a substring match, so "b" also matches the joined "_ab".
                files.add(soFile)
            } else {
                map[file] = 0
            }
        }

        if(files.isEmpty()) {
            callback?.invoke(map)
            return
        }
        val listener = object : SoLoader.LoadListener {
            override fun onStart() {
                callback?.invoke(map)
            }

            override fun onError(soFile: SoLoader.SoFile?, errorCode: Int, error: String?) {
                soFile?.let {
                    // error code -3 is recorded as 2, any other error as 1
                    if (errorCode == -3) {
                        map[it.name] = 2
                    } else {
                        map[it.name] = 1
                    }
                }
            }

            // A skipped file is set back to 0, replacing any code an earlier error wrote.
            override fun onSkipped(soFile: SoLoader.SoFile?) {
                soFile?.let {
                    map[it.name] = 0
                }
            }
        }
        val tracer = SoLoadTracer()
        loader.load(listener, tracer, *files.toTypedArray())
    }
}

/*
 * Collects device and app identifiers into one shared string map on a background thread and hands
 * that map to callers. startCollecting starts one collection at a time, guarded by isLoading.
 * requestInfo answers straight away with the current map, or, while a collection runs, stores its
 * callback so the worker thread calls it when the collection finishes. Both entry points and the
 * final hand-off synchronize on this object, so the loading flag and the stored callback change
 * together.
 */
package com.baidu.khala.device

import android.os.Build
import com.baidu.down.loopj.android.http.ConnectManager
import com.baidu.down.loopj.android.http.ConnectManager.NetWorkType
import com.baidu.util.Base64Encoder
import platform.common.device.util.cuid.CuidHelper
import platform.common.helios.Helios
import app.runtime.core.context.holder.AppContextHolder
import app.sdk.platform.debug.DebugFlags
import platform.common.host.identity.CT
import platform.common.host.identity.Identity

object DeviceInfoCache {

    /**
     * True from the start of startCollecting until the worker thread finishes; while it is set,
     * requests are deferred instead of answered.
     */
    private var isLoading = false
    /**
     * Holds at most one deferred request; a second request during the same collection replaces the
     * first, which is then never called.
     */
    private var pendingCallback: ((HashMap<String, String>) -> Unit)? = null
    /**
     * The same map instance is handed to every caller; a repeated collection writes the same keys
     * again.
     */
    private val infoMap = HashMap<String, String>()

    @Synchronized
    fun requestInfo(callback: (HashMap<String, String>) -> Unit) {
        if (isLoading) {
            pendingCallback = callback
            return
        }
        // Before any collection has run, the map passed here is still empty.
        callback(infoMap)
    }

    /**
     * 开始采集设备信息
     */
    @Synchronized
    fun startCollecting() {
        // A call during a running collection is ignored, so only one worker thread fills the map
        // at a time.
        if (isLoading) {
            return
        }
        isLoading = true
        Thread {
            val cuid = CuidHelper.getCuid(AppContextHolder.getAppContext())
            infoMap.put("getCuid", cuid)

            // Text values here are Base64-encoded from their UTF-8 bytes and then URL-encoded, so
            // Base64 characters '+', '/' and '=' come out as %2B, %2F and %3D.
            infoMap.put("getEncodeCuid", urlEncode(String(Base64Encoder.B64Encode(cuid.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)))

            val identity = Identity.getInstance()

            val ua = identity.ua
            infoMap.put("getUA", urlEncode(String(Base64Encoder.B64Encode(ua.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)))

            infoMap.put("getUT", urlEncode(String(Base64Encoder.B64Encode(identity.deviceInfo.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)))

            val helios = Helios.getInstance(AppContextHolder.getAppContext())
            infoMap.put("getC3aid", helios.aid)

            infoMap.put("getZid", urlEncode(String(Base64Encoder.B64Encode(identity.zid.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)))

            infoMap.put("getPkgName", AppContextHolder.getAppContext().packageName)

            val connectManager = ConnectManager.getInstance(AppContextHolder.getAppContext())
            // A network type other than the four mapped below leaves the label as UNKNOWN.
            var network = "UNKNOWN"
            when (connectManager.netType) {
                NetWorkType.TYPE_WF -> network = "WIFI"
                NetWorkType.TYPE_2G -> network = "2G"
                NetWorkType.TYPE_3G -> network = "3G"
                NetWorkType.TYPE_4G -> network = "4G"
                else -> {
                }
            }

            infoMap.put("getNetworkType", network)
            infoMap.put("getNetwork", identity.currentNetTypeId)

            // An empty result from getMacAddress is stored as an empty value, not left out of the
            // map.
            infoMap.put("getMac", urlEncode(String(Base64Encoder.B64Encode(getMacAddress().toByteArray(Charsets.UTF_8)), Charsets.UTF_8)))

            infoMap.put("getVersionCode", DebugFlags.AppInfo.getVersionCode())

            infoMap.put("getVersionName", DebugFlags.AppInfo.getVersionName())

            infoMap.put("getBuildVersion", "0")

            infoMap.put("getCTV", CT().version)

            infoMap.put("brand", Build.BRAND)

            // getConfig reads the raw resource only until it gets non-empty text; later
            // collections reuse that cached text.
            infoMap.put("getSource", getConfig())

            // This is cleared before the pending callback runs, so a request arriving now is
            // answered directly instead of being held. The lock keeps a request from storing its
            // callback between the two steps.
            synchronized(this) {
                isLoading = false

                pendingCallback?.let {
                    it.invoke(infoMap)
                    pendingCallback = null
                }
            }
        }.start()
    }
}

/*
 * Supplies the candidate entry URLs that ConfigBootstrap probes, using a fixed list for release
 * and a computed one for debug, and derives the API root from a chosen entry.
 */
package com.hg.app

/**
 * 多域名种子列表。
 * - Debug：固定 localhost、10.0.2.2（模拟器），外加 [BuildConfig.APP_DEV_DEVICE_IP]（若非空）
 * - Release：硬编码 [releaseList]
 */
object AppSeeds {
    fun list(debug: Boolean): List<String> =
        if (debug) debugList else releaseList

    /** Release 内置探测域名。 */
    val releaseList: List<String> = listOf(
        "https://seed1.example/",
        "https://seed2.example/",
        "",
    )

    /** 业务 API 根。 */
    fun apiBaseForAppEntry(entryUrl: String): String =
        entryUrl.trimEnd('/') + "/api"

    val debugList: List<String> get() {
        // A linked set keeps insertion order, so the loopback and emulator entries are probed
        // before the device address.
        val m = linkedSetOf("http://127.0.0.1:5173/", "http://10.0.2.2:5173/")
        val hostFromProp = BuildConfig.APP_DEV_DEVICE_IP.trim()
        if (hostFromProp.isNotEmpty() && hostFromProp != "" && hostFromProp != "10.0.2.2") {
            m.add("http://$hostFromProp:5173/")
        }
        return m.toList()
    }

}

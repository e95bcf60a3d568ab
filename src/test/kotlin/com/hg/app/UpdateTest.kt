/*
 * Checks ApkUpdater through the bridge's checkUpdate against different API bases. Each check waits
 * on the main looper until the evaluated result script carries the expected message, then requires
 * that same text as the latest toast. It also calls ApkUpdater's installer, version comparison and
 * external-link helpers directly.
 */
package com.hg.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val activity = launchMain().get().apply { awaitEntry() }

    /** Runs the page's checkUpdate against [apiBase] and returns the result script once it carries [message]. */
    private fun checkUpdate(apiBase: String, message: String): String {
        // runtimeApiBase is private, so reflection sets it. The config is then fetched under this
        // base, for example $base/no-urls becomes $base/no-urls/app/config.
        MainActivity::class.java.getDeclaredField("runtimeApiBase").apply { isAccessible = true }.set(activity, apiBase)
        activity.bridge.checkUpdate()
        val script = awaitMain(message) {
            // Skips earlier evaluated scripts until one contains both the hg-app-update-result
            // marker and this message.
            shadowOf(activity.webView).lastEvaluatedJavascript?.takeIf { "hg-app-update-result" in it && message in it }
        }
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        return script
    }

    @Test
    fun standInUpdateIsDownloadedThenRejectedBySignature() {
        // With the entry's own API base, the update downloads and is then refused for a signature
        // mismatch. The script reports ok:false and no update.apk remains in the cache.
        val script = checkUpdate(activity.bridge.getApiBase(), "安装包签名与当前应用不一致")
        assertTrue(script.contains("detail:{ok:false,"))
        assertTrue(isValidJavaScript(script))
        assertFalse(File(activity.cacheDir, "apk/update.apk").exists())
    }

    @Test
    fun missingConfigMissingUrlsAndNonApkFileFail() {
        // A JDK HttpServer on a free port serves two configs. One has a version but no apk_urls;
        // the other's apk_urls points to an HTML page. $base/none has no handler, so its config
        // request fails.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        mapOf(
            "/no-urls/app/config" to """{"data":{"version":{"android":"9.0.0"}}}""",
            "/not-apk/app/config" to """{"data":{"version":{"apk_urls":["${STAND_IN}index.html"]}}}""",
        ).forEach { (path, body) ->
            server.createContext(path) { ex ->
                ex.sendResponseHeaders(200, body.toByteArray().size.toLong())
                // The length sent in the headers is the byte count of the body, so the client
                // reads the whole JSON.
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            checkUpdate("$base/none", "无法获取版本信息")
            checkUpdate("$base/no-urls", "后台未配置安装包地址")
            checkUpdate("$base/not-apk", "安装包无效，请检查后台 APK 链接")
        } finally {
            // The server is stopped in finally, so it is released even when a check fails.
            server.stop(0)
        }
    }

    @Test
    fun installerOpensThroughFileProvider() {
        val apk = File(activity.cacheDir, "apk/update.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        // For an existing cache file, installApk succeeds and starts an APK-type intent whose
        // content URI is under the fileprovider's apk path. For a missing file it reports not ok.
        assertTrue(ApkUpdater.installApk(activity, apk.path).ok)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.hg.app.fileprovider/apk/update.apk", install.dataString)
        assertFalse(ApkUpdater.installApk(activity, File(activity.cacheDir, "none.apk").path).ok)
    }

    @Test
    fun versionsCompareByNumberAndExternalLinksNeedHttp() {
        assertTrue(ApkUpdater.isNewer("2.0.5.1", "2.0.5"))
        assertFalse(ApkUpdater.isNewer("2.0", "2.0.1"))
        // A market: link starts nothing. An https link starts an activity carrying that URL.
        ApkUpdater.openExternal(activity, "market://details?id=x")
        assertNull(shadowOf(activity).nextStartedActivity)
        ApkUpdater.openExternal(activity, "https://dl.example/app.apk")
        assertEquals("https://dl.example/app.apk", shadowOf(activity).nextStartedActivity.dataString)
    }
}

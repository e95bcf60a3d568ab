/*
 * Checks a backend for a newer Android build, downloads the APK to the app cache, vets it and
 * opens the system installer. A caller reads fetchUpdateInfo, compares versions with isNewer,
 * passes one of apkUrls to downloadApk, then hands the path from its success message to
 * installApk. Each download overwrites the same cache file. Failures return null or a
 * DownloadResult with ok false rather than throwing.
 */
package com.hg.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApkUpdater {
    private const val TAG = "ApkUpdater"

    /**
     * apkUrls keeps only entries that passed the prefix filter in parseUpdateInfo, and it may be
     * empty.
     */
    data class UpdateInfo(
        val latest: String,
        val min: String,
        val force: Boolean,
        val apkUrls: List<String>,
    )

    /**
     * Trailing slashes are dropped so that a base with or without a final slash yields exactly one
     * slash before app/config. Any non-2xx status, network error or malformed JSON yields null,
     * and the finally block disconnects even on the early return.
     */
    fun fetchUpdateInfo(apiBase: String, timeoutMs: Int = 10_000): UpdateInfo? {
        val base = apiBase.trimEnd('/')
        val conn = (URL("$base/app/config").openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        return try {
            val code = conn.responseCode
            if (code !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            parseUpdateInfo(body)
        } catch (e: Exception) {
            Log.w(TAG, "fetch config failed", e)
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun parseUpdateInfo(json: String): UpdateInfo? {
        val root = JSONObject(json)
        // Accepts the payload either wrapped in a data object or at the top level; without a
        // version object there is nothing to report, so the result is null.
        val data = if (root.has("data")) root.getJSONObject("data") else root
        val version = data.optJSONObject("version") ?: return null
        val urlsArr = version.optJSONArray("apk_urls")
        val urls = mutableListOf<String>()
        if (urlsArr != null) {
            for (i in 0 until urlsArr.length()) {
                val u = urlsArr.optString(i)
                // This is only a prefix test, so any string starting with http is kept;
                // downloadApk checks the full scheme again.
                if (u.startsWith("http")) urls.add(u)
            }
        }
        return UpdateInfo(
            latest = version.optString("android", "1.0.0"),
            min = version.optString("android_min", "1.0.0"),
            force = version.optBoolean("android_force", false),
            apkUrls = urls,
        )
    }

    private fun parts(v: String) =
        v.trim().split('.').map { it.toIntOrNull() ?: 0 }

    /**
     * Compares dot-separated numbers from left to right, padding the shorter list with zeros and
     * reading non-numeric parts as 0. Example: 1.2 against 1.10.0 gives [1,2] and [1,10,0]; at
     * index 1, 2 < 10, so the result is false. Equal versions such as 1.0 and 1.0.0 are not newer.
     */
    fun isNewer(remote: String, local: String): Boolean {
        val a = parts(remote)
        val b = parts(local)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    data class DownloadResult(val ok: Boolean, val message: String)

    fun downloadApk(context: Context, apkUrl: String): DownloadResult {
        if (!apkUrl.startsWith("http://") && !apkUrl.startsWith("https://")) {
            return DownloadResult(false, "安装包地址无效")
        }
        return try {
            val dir = File(context.cacheDir, "apk").apply { mkdirs() }
            val file = File(dir, "update.apk")
            val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                instanceFollowRedirects = true
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                // On a non-2xx reply the message is just the numeric status code.
                return DownloadResult(false, "$code")
            }
            conn.inputStream.use { input ->
                BufferedInputStream(input).use { bin ->
                    file.outputStream().use { out -> bin.copyTo(out) }
                }
            }
            conn.disconnect()
            // The content is checked only after the whole body is written; a rejected file is
            // deleted so that installApk cannot pick it up.
            if (!isLikelyApk(file)) {
                file.delete()
                return DownloadResult(false, "安装包无效，请检查后台 APK 链接")
            }
            if (!matchesInstalledApp(context, file)) {
                file.delete()
                return DownloadResult(false, "安装包签名与当前应用不一致")
            }
            DownloadResult(true, file.absolutePath)
        } catch (e: Exception) {
            Log.e(TAG, "download failed", e)
            DownloadResult(false, "下载失败，请检查网络或安装包地址")
        }
    }

    fun installApk(context: Context, apkPath: String): DownloadResult {
        return try {
            val file = File(apkPath)
            if (!file.isFile) return DownloadResult(false, "安装包不存在")
            // Throws, and is caught below, when no FileProvider with the authority
            // packageName.fileprovider covers this file.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK lets a non-Activity context start the installer; the read grant lets
                // the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(install)
            DownloadResult(true, "请在安装界面完成更新")
        } catch (e: Exception) {
            Log.e(TAG, "install failed", e)
            DownloadResult(false, "无法打开安装程序")
        }
    }

    /** 至少 1 KB 且以 ZIP 魔数 "PK" 开头。 */
    private fun isLikelyApk(file: File): Boolean {
        if (!file.isFile || file.length() < 1024) return false
        return file.inputStream().use { ins ->
            val a = ins.read()
            val b = ins.read()
            a == 0x50 && b == 0x4b
        }
    }

    /** 包名与签名证书需与当前已安装应用一致。 */
    @Suppress("DEPRECATION")
    private fun matchesInstalledApp(context: Context, file: File): Boolean {
        return try {
            val pm = context.packageManager
            val flags = PackageManager.GET_SIGNATURES
            val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
            if (archive.packageName != context.packageName) return false
            val installed = pm.getPackageInfo(context.packageName, flags)
            // Signers are compared as whole sets, so every certificate must match; an unsigned
            // archive gives an empty set and fails.
            val a = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            val b = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            a.isNotEmpty() && a == b
        } catch (e: Exception) {
            Log.w(TAG, "signature check failed", e)
            false
        }
    }

    fun openExternal(context: Context, url: String) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}

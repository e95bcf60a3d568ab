/*
 * Looks for a promo_bind token in four kinds of text: the Intent's data string, the installed
 * APK's zip comment, .apk file names in the public Downloads folder, and successful
 * DownloadManager records. Each source builds a list of candidate strings inside a lambda. capture
 * runs that lambda under one try/catch and passes the first match to PromoBindStore.saveIfAbsent.
 * An absent source or a thrown exception only logs a warning, so one failing source never stops
 * the sources after it.
 */
package com.hg.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import java.util.zip.ZipFile

/**
 * 渠道绑定令牌捕获：启动 / 新 Intent、已安装 APK 的 zip 注释、下载目录中的 APK 文件名、
 * DownloadManager 下载记录。令牌为 "promo_bind=" 或 "promo_bind_" 之后的 4~64 位字母或数字。
 * 任一来源缺失或读取失败都不产生令牌，也不抛出异常。
 */
object PromoBindCapture {
    private const val TAG = "PromoBindCapture"
    /**
     * The lookahead rejects a match that is followed by more letters or digits. A run of 65
     * characters after promo_bind= therefore matches nothing, rather than yielding its first 64.
     * "promo_bind=abc" fails the 4-character minimum.
     */
    private val TOKEN = Regex("promo_bind[=_]([A-Za-z0-9]{4,64})(?![A-Za-z0-9])")

    /**
     * Because the store keeps the first saved token, this order sets the priority. An Intent token
     * wins over the APK comment, then file names, then download records.
     */
    fun captureAll(context: Context, intent: Intent?) {
        captureFromIntent(context, intent)
        captureFromInstalledApk(context)
        captureFromApkFilename(context)
        captureFromDownloadManager(context)
    }

    /** 启动链接（如 hgapp://open?promo_bind=xxxx） */
    fun captureFromIntent(context: Context, intent: Intent?) = capture(context, "intent") {
        listOf(intent?.dataString)
    }

    /** 已安装 APK 的 zip 注释 */
    fun captureFromInstalledApk(context: Context) = capture(context, "installed apk") {
        listOf(ZipFile(context.applicationInfo.sourceDir).use { it.comment })
    }

    /** 公共下载目录中的 .apk 文件名，最新的优先 */
    fun captureFromApkFilename(context: Context) = capture(context, "apk filename") {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".apk", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
            .map { it.name }
    }

    /** 本应用成功的下载记录：先看下载地址，再看标题与本地文件，最新的优先 */
    fun captureFromDownloadManager(context: Context) = capture(context, "download manager") {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
            .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)
            .orderBy(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, DownloadManager.Query.ORDER_DESCENDING)
        val columns = listOf(
            DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_LOCAL_URI,
        )
        val texts = mutableListOf<String?>()
        dm.query(query)?.use { c ->
            val indexes = columns.map { c.getColumnIndex(it) }.filter { it >= 0 }
            // Each row adds its present columns in turn, URI before title and local URI, and rows
            // are newest first. capture then takes the earliest text that matches.
            while (c.moveToNext()) indexes.forEach { texts.add(c.getString(it)) }
        }
        texts
    }

    private fun capture(context: Context, source: String, texts: () -> List<String?>) {
        try {
            // Stops at the first string that matches, so earlier entries win. If nothing matches,
            // the early return writes nothing.
            val token = texts().firstNotNullOfOrNull { text ->
                text?.let { TOKEN.find(it)?.groupValues?.get(1) }
            } ?: return
            PromoBindStore.saveIfAbsent(context, token)
        } catch (e: Exception) {
            Log.w(TAG, "capture from $source failed", e)
        }
    }
}

/*
 * Tests each capture source end to end. Each test prepares the source, launches MainActivity, and
 * reads the token back through the bridge's getPromoBindToken, which gives "" when nothing was
 * saved. Robolectric gives each test a fresh application, so tokens saved in one test do not reach
 * another.
 */
package com.hg.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PromoBindCaptureTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a VIEW intent like a launch link, whose dataString captureFromIntent scans.
     */
    private fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("hgapp://open?$query"))

    @Test
    fun launchLinkTokenReachesThePage() {
        val activity = launchMain(link("promo_bind=Link1234")).get()
        assertEquals("Link1234", activity.bridge.getPromoBindToken())
    }

    @Test
    fun firstTokenIsKeptAcrossNewIntents() {
        val controller = launchMain()
        // newIntent runs capture again. Second02 is ignored because saveIfAbsent keeps First001.
        controller.newIntent(link("promo_bind=First001"))
        controller.newIntent(link("promo_bind=Second02"))
        assertEquals("First001", controller.get().bridge.getPromoBindToken())
    }

    @Test
    fun textWithoutTokenOrWithTooShortTokenGivesNone() {
        // abc is under 4 characters, ref= has no promo_bind prefix, and 65 x's exceed 64 so the
        // lookahead rejects them. No source stores anything.
        val controller = launchMain(link("promo_bind=abc"))
        controller.newIntent(link("ref=Plain1234"))
        controller.newIntent(link("promo_bind=" + "x".repeat(65)))
        assertEquals("", controller.get().bridge.getPromoBindToken())
    }

    @Test
    fun installedApkZipCommentIsCapturedOnStart() {
        val apk = File(app.cacheDir, "base.apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml"))
            it.closeEntry()
            // The ';' after Apk98765 ends the token. sourceDir then points at this file so
            // captureFromInstalledApk opens it.
            it.setComment("channel;promo_bind_Apk98765;")
        }
        app.applicationInfo.sourceDir = apk.path
        assertEquals("Apk98765", launchMain().get().bridge.getPromoBindToken())
    }

    @Test
    fun newestApkFileNameInDownloadsIsCaptured() {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // New22222 has the later modification time, so it is checked before Old11111. The .txt
        // file fails the extension filter.
        File(dir, "app_promo_bind_Old11111.apk").apply { writeText("apk"); setLastModified(1_000_000L) }
        File(dir, "app_promo_bind_New22222.apk").apply { writeText("apk"); setLastModified(2_000_000L) }
        File(dir, "promo_bind_Txt33333.txt").writeText("not an apk")
        assertEquals("New22222", launchMain().get().bridge.getPromoBindToken())
    }

    @Test
    fun successfulDownloadRecordIsCaptured() {
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The token sits in the download URI's query. Marking the request successful lets the
        // STATUS_SUCCESSFUL query return it.
        val request = DownloadManager.Request(Uri.parse("https://dl.example/app.apk?promo_bind=Dm445566"))
            .setTitle("app")
            .setDestinationUri(Uri.fromFile(File(app.cacheDir, "app.apk")))
        dm.enqueue(request)
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        assertEquals("Dm445566", launchMain().get().bridge.getPromoBindToken())
    }
}

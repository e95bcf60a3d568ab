package com.hg.app

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.io.File
import java.time.Duration
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val STAND_IN = "http://127.0.0.1:5173/"

/**
 * The H5 stand-in (stubs/h5, served by python3 -m http.server) on 127.0.0.1:5173, started once for
 * the JVM. A debug build is launched only while it listens, so the probe never goes on to 10.0.2.2.
 */
object StandIn {
    private fun answers(): Boolean = try {
        (URL(STAND_IN).openConnection() as HttpURLConnection).run {
            connectTimeout = 500
            responseCode == 200
        }
    } catch (e: Exception) {
        false
    }

    @Synchronized
    fun ensureRunning() {
        if (answers()) return
        val server = ProcessBuilder("python3", "-m", "http.server", "5173", "--bind", "127.0.0.1", "--directory", "stubs/h5")
            .redirectOutput(File("target/stand-in.log")).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        repeat(100) {
            if (answers()) return
            Thread.sleep(100)
        }
        error("the H5 stand-in did not start on $STAND_IN")
    }
}

/** Starts MainActivity as the launcher does, through create, start and resume. */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
    StandIn.ensureRunning()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.field(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

val MainActivity.webView: WebView get() = field("webView")

/** The bridge object that the WebView holds for the page. */
val MainActivity.bridge: MainActivity.HgBridge
    get() = shadowOf(webView).getJavascriptInterface("HuangGuoNative") as MainActivity.HgBridge

/** Runs the main looper until [value] gives a result, as the app's worker thread posts back to it. */
fun <T : Any> awaitMain(what: String, value: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    error("timed out waiting for $what")
}

/** Runs the main looper until the bootstrap has loaded an entry into the WebView, and returns it. */
fun MainActivity.awaitEntry(): String = awaitMain("the entry") { shadowOf(webView).lastLoadedUrl }

fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Whether node parses [script] as JavaScript (node --check). */
fun isValidJavaScript(script: String): Boolean {
    val file = File.createTempFile("script", ".js").apply { writeText(script) }
    return try {
        ProcessBuilder("node", "--check", file.path).inheritIO().start().waitFor() == 0
    } finally {
        file.delete()
    }
}

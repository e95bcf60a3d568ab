package com.hg.app

import android.content.Intent
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does, through create, start and resume. */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.field(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

val MainActivity.webView: WebView get() = field("webView")

/** The bridge object that the WebView holds for the page. */
val MainActivity.bridge: MainActivity.HgBridge
    get() = shadowOf(webView).getJavascriptInterface("HuangGuoNative") as MainActivity.HgBridge

/*
 * Sends analytics events to Firebase through reflection, so the app has no compile-time link to
 * it. init stores the application context and tries to initialize FirebaseApp. On success it sets
 * the shared enabled flag and logs "app_open"; any failure leaves tracking off. logScreen and
 * logEvent return early while the flag is false, build a Bundle and pass it to logRaw, which looks
 * up FirebaseAnalytics and calls its logEvent.
 */
package com.hg.app

import android.content.Context
import android.os.Bundle
import android.util.Log

import org.json.JSONObject

/** Facade untuk tracking. Firebase dipanggil lewat reflection, tanpa dependency langsung. */
object HgAnalytics {
    private const val TAG = "HgAnalytics"
    /**
     * Volatile, so the flag written by init is visible to callers on other threads.
     */
    @Volatile
    private var enabled = false
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // This is set before the Firebase attempt; logRaw returns silently while it is still null.
        appContext = context.applicationContext
        try {
            // Integrasi Firebase: init lewat reflection; gagal berarti tracking dimatikan.
            val firebaseApp = Class.forName("com.google.firebase.FirebaseApp")
            val initializeApp = firebaseApp.getMethod("initializeApp", Context::class.java)
            initializeApp.invoke(null, context.applicationContext)
            enabled = true
            // The flag must be true before this call, or logEvent would return at once.
            logEvent("app_open")
        } catch (e: Exception) {
            enabled = false
            Log.w(TAG, "Firebase init skipped", e)
        }
    }

    fun logScreen(screenName: String) {
        if (!enabled) return
        try {
            val b = Bundle().apply {
                putString("screen_name", screenName.take(100))
                putString("screen_class", "WebView")
            }
            logRaw("screen_view", b)
        } catch (e: Exception) {
            Log.w(TAG, "logScreen failed", e)
        }
    }

    fun logEvent(name: String, jsonProps: String? = null) {
        if (!enabled) return
        // The whole event is skipped when the name sanitizes to nothing usable.
        val safeName = sanitizeEventName(name) ?: return
        try {
            val b = Bundle()
            if (!jsonProps.isNullOrBlank()) {
                // Invalid JSON throws here and is caught below, so the event is not logged.
                val o = JSONObject(jsonProps)
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val sk = sanitizeParamKey(k) ?: continue
                    val v = o.opt(k)
                    when (v) {
                        // Keys whose value is JSON null are left out of the Bundle.
                        null, JSONObject.NULL -> {}
                        is Number -> b.putDouble(sk, v.toDouble())
                        is Boolean -> b.putString(sk, if (v) "1" else "0")
                        else -> b.putString(sk, v.toString().take(100))
                    }
                }
            }
            logRaw(safeName, b)
        } catch (e: Exception) {
            Log.w(TAG, "logEvent failed name=$safeName", e)
        }
    }

    private fun logRaw(name: String, params: Bundle) {
        val ctx = appContext ?: return
        // A failed lookup throws, and the public callers catch it.
        val klass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
        val getInstance = klass.getMethod("getInstance", Context::class.java)
        val analytics = getInstance.invoke(null, ctx)
        val logEvent = klass.getMethod("logEvent", String::class.java, Bundle::class.java)
        logEvent.invoke(analytics, name, params)
    }

    private fun sanitizeEventName(raw: String): String? {
        // For example, " Add-To Cart " becomes "add_to_cart", while "9lives" gives null.
        val s = raw.trim().lowercase()
            .replace(Regex("[^a-z0-9_]"), "_")
        if (s.isEmpty()) return null
        if (!s[0].isLetter()) return null
        return s.take(40)
    }

    private fun sanitizeParamKey(raw: String): String? {
        val s = raw.trim().lowercase()
            .replace(Regex("[^a-z0-9_]"), "_")
        if (s.isEmpty()) return null
        if (!s[0].isLetter()) return null
        return s.take(40)
    }
}

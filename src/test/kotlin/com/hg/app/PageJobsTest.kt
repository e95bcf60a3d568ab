/*
 * Drives a launched MainActivity by calling its WebViewClient callbacks and bridge methods
 * directly. idleFor advances the main looper's clock, so timed behaviour such as the splash
 * fallback runs without real waiting. JUnit creates a new instance for each test, so the fields
 * give every test its own activity with the entry already loaded by awaitEntry.
 */
package com.hg.app

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebResourceRequest
import java.io.File
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The jobs that the page drives: splash, bridge script, analytics, navigation, pull to refresh, back, lifecycle. */
@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    private val controller = launchMain()
    private val activity = controller.get().apply { awaitEntry() }
    private val web = activity.webView
    private val splash: ImageView = activity.field("splash")

    /**
     * Calls onPageFinished as the WebView would when a page has loaded. The URL defaults to the
     * entry.
     */
    private fun pageFinished(url: String = STAND_IN) = web.webViewClient.onPageFinished(web, url)

    @Test
    fun splashWaitsForThePageAndItsReadySignal() {
        // The ready signal alone leaves the splash up. It hides only once onPageFinished has also
        // arrived.
        activity.bridge.onH5SplashReady()
        idleFor(3)
        assertEquals(View.VISIBLE, splash.visibility)
        pageFinished()
        idleFor(3)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun splashFallsBackWhenThePageNeverSaysReady() {
        pageFinished()
        idleFor(3)
        assertEquals(View.VISIBLE, splash.visibility)
        // With only the page finish, the splash still shows at 3 s and is gone by 17 s, so the
        // fallback delay lies between the two.
        idleFor(14)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun injectedBridgeScriptIsValidAndDefinesSeedAndHelpers() {
        web.webViewClient.onPageStarted(web, STAND_IN, null)
        // Holds the script injected at page start. It must set both API seeds on window and add
        // getPromoBindToken to window.HGApp.
        val script = shadowOf(web).lastEvaluatedJavascript
        assertTrue(script.contains("window.__HG_API_SEED__='http://127.0.0.1:5173/api';"))
        assertTrue(script.contains("window.__HG_API_SEED_BACKUP__='https://api-backup.example/api';"))
        assertTrue(script.contains("window.HGApp.getPromoBindToken=function()"))
        // node --check only parses the script, so this catches syntax errors such as broken
        // quoting without running it.
        assertTrue(isValidJavaScript(script))
    }

    @Test
    fun pullToRefreshReloadsAndIsOffOnPlayPages() {
        val swipe: SwipeRefreshLayout = activity.field("swipeRefresh")
        // The refresh listener is private to SwipeRefreshLayout, so reflection reads mListener and
        // fires it as a pull would.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        assertEquals(1, shadowOf(web).reloadInvocations)

        // play/7 turns pull to refresh off while player leaves it on, so the rule is not a plain
        // prefix match. A route such as /#/play?id=1 also turns it off.
        pageFinished("${STAND_IN}play/7")
        assertFalse(swipe.isEnabled)
        pageFinished("${STAND_IN}player")
        assertTrue(swipe.isEnabled)
        // Route changes from the bridge are checked only after idleFor(0) has run the posted
        // main-looper work.
        activity.bridge.onRouteChange("/#/play?id=1")
        idleFor(0)
        assertFalse(swipe.isEnabled)
        activity.bridge.onRouteChange("/home")
        idleFor(0)
        assertTrue(swipe.isEnabled)
        activity.bridge.setPullRefreshEnabled(false)
        idleFor(0)
        assertFalse(swipe.isEnabled)
    }

    private fun back(pageAnswer: String) {
        // Back first asks the page through evaluateJavascript. The answer fed to its callback
        // decides what happens next.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        idleFor(0)
    }

    @Test
    fun backGoesToThePageThenHistoryThenFinishes() {
        // "handled" ends there, with no history step and no finish. "none" goes back in WebView
        // history when it can, and finishes the activity when it cannot.
        back("\"handled\"")
        assertEquals(0, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(true)
        back("\"none\"")
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        back("\"none\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageAnalyticsReachFirebaseUnderSafeNames() {
        // The name is lowercased and its space and dash become underscores. Price becomes price,
        // true is logged as 1, and the null value and the key starting with a digit are dropped.
        // FirebaseAnalytics.logEvent prints keys in sorted order. Exactly three lines are
        // expected, and an empty screen name is logged as "/".
        activity.bridge.logEvent("Add To-Cart", """{"Price":9.5,"vip":true,"note":null,"9x":1}""")
        activity.bridge.logEvent("1st_open", null)
        activity.bridge.logEvent("broken", "{oops")
        activity.bridge.logScreen("")
        assertEquals(
            listOf("app_open {}", "add_to_cart {price=9.5, vip=1}", "screen_view {screen_class=WebView, screen_name=/}"),
            ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg },
        )
    }

    /**
     * Builds a main-frame GET request with a gesture, like a user tap. A true result means the app
     * handled the link instead of the WebView.
     */
    private fun navigate(url: String): Boolean = web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /**
     * Gives the data of the next started ACTION_VIEW activity, or null. Each call consumes one
     * started activity.
     */
    private fun nextOutside(): Uri? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data

    @Test
    fun trustedHostsStayAndOtherLinksGoToOtherApps() {
        // Paths on the entry host stay in the WebView, returning false and starting nothing. Other
        // hosts and tel: go out through ACTION_VIEW. An intent: URL whose scheme no app handles
        // opens its decoded browser_fallback_url.
        assertFalse(navigate("${STAND_IN}games"))
        assertNull(nextOutside())
        assertTrue(navigate("https://other.example/x"))
        assertEquals(Uri.parse("https://other.example/x"), nextOutside())
        assertTrue(navigate("tel:10086"))
        assertEquals(Uri.parse("tel:10086"), nextOutside())
        val fallback = "https://fallback.example/"
        assertTrue(navigate("intent://x#Intent;scheme=noapp;S.browser_fallback_url=${Uri.encode(fallback)};end"))
        assertEquals(Uri.parse(fallback), nextOutside())
        activity.bridge.openUrl("mailto:a@b.example")
        idleFor(0)
        assertEquals(Uri.parse("mailto:a@b.example"), nextOutside())
    }

    @Test
    fun lifecycleReachesTheWebViewRecapturesAndCleansUp() {
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // This file is written while paused and its token shows up after resume. Capture therefore
        // runs again on resume, not only at launch.
        File(downloads, "promo_bind_Resume77.apk").writeText("apk")
        controller.resume()
        assertTrue(shadowOf(web).wasOnResumeCalled())
        assertEquals("Resume77", activity.bridge.getPromoBindToken())
        controller.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        // After destroy the WebView is both destroyed and detached from its parent.
        assertNull(web.parent)
    }
}

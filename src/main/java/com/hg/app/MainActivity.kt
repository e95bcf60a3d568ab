/*
 * Hosts a web app in a single full-screen WebView, wrapped in a pull-to-refresh layout and covered
 * by a brand splash image, a progress bar and a status line. bootstrap resets that UI, picks a
 * reachable entry URL on a background executor, then loads it on the UI thread. The splash fades
 * only after the page has finished loading and the page has signalled readiness (or a timeout
 * stands in for that signal), and never before a minimum display time. Links to hosts recorded in
 * a shared host set stay in the WebView, while everything else is handed to the system. A
 * JavaScript bridge lets the page read the API base, start an APK update, control pull-to-refresh,
 * log analytics and open external links, and a destroyed flag stops posted UI work once onDestroy
 * runs.
 */
package com.hg.app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The view tree is built in code, and the order in which children are added to the frame in
 * onCreate decides what draws on top.
 */
class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Log tag for failures in openUrlOrScheme and bootstrap.
         */
        private const val TAG = "MainActivity"
    }

    /**
     * Assigned in onCreate before setupWebView and bootstrap run; onDestroy assumes it is
     * initialised.
     */
    private lateinit var webView: WebView
    private lateinit var splash: ImageView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loading: ProgressBar
    private lateinit var status: TextView

    /**
     * Written from the UI thread (WebViewClient callbacks) and from the io executor inside
     * bootstrap, hence the synchronized wrapper. Entries are lowercased host names, and bootstrap
     * clears the set on every run.
     */
    private val trustedHosts = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * One worker thread runs entry probing and update downloads, so repeated requests wait in
     * order behind each other; onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Set first thing in onDestroy and read from any thread by runOnUiThreadSafe and the splash
     * runnables.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Entry URL chosen by the last successful bootstrap, written on the io thread.
     */
    private var entryUrl: String? = null

    /** 品牌开屏：至少展示时长（毫秒），避免闪一下就没 */
    private val minSplashMs = 2000L
    /** H5 通知原生「开屏已就绪」的超时；超时后视为已就绪，页面加载完成即淡出 splash */
    private val maxWaitH5SplashMs = 14_000L
    /**
     * Uptime in milliseconds when the splash was last shown; dismissBrandSplash subtracts it from
     * the current uptime to enforce minSplashMs.
     */
    private var splashShownAt: Long = 0L
    /**
     * This flag and h5SplashReady are the two gates for dismissing the splash. bootstrap resets
     * both, and they are only written on the UI thread (onPageFinished, bridge calls posted
     * through runOnUiThreadSafe, and runnables on the splash handler).
     */
    private var pageFinishedOnce: Boolean = false
    private var h5SplashReady: Boolean = false

    /**
     * Read from the package manager on every access; falls back to "1.0.0" when versionName is
     * null or the lookup throws.
     */
    private val appVersion: String
        get() = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        } catch (_: Exception) {
            "1.0.0"
        }

    /** 默认 API 根；启动后按可达入口重新推导 */
    @Volatile
    private var runtimeApiBase: String = BuildConfig.API_SEED.trimEnd()

    /** 备用 API 根（可选） */
    private val runtimeApiBaseBackup: String = BuildConfig.API_SEED_BACKUP.trim()

    /**
     * The order matters: views are built, the splash time is recorded, setupWebView configures
     * clients and the bridge, and only then does bootstrap call loadUrl.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 31 the system splash is removed as soon as it would animate out, so the in-app
        // brand image takes over directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { provider -> provider.remove() }
        }

        applyAppChromeColors()

        val frame = FrameLayout(this)
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // Brand background so any blank frames before the first paint match the splash colour.
            setBackgroundColor(getColor(R.color.brand_bg))
            overScrollMode = View.OVER_SCROLL_NEVER
            // 模拟器上不启用硬件加速层
            if (!isEmulator()) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            visibility = View.VISIBLE
        }
        // The WebView is the only child of this layout, so the layout's pull gesture is what
        // triggers a reload.
        swipeRefresh = SwipeRefreshLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            overScrollMode = View.OVER_SCROLL_NEVER
            setColorSchemeColors(getColor(R.color.brand_gold))
            setProgressBackgroundColorSchemeColor(getColor(R.color.brand_bg))
            // 仅 WebView 已在页面顶部时再允许下拉
            setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) }
            setOnRefreshListener {
                // onPageFinished clears the refresh spinner when the reload completes.
                webView.reload()
            }
            addView(webView)
        }
        // Added after swipeRefresh, so it covers the WebView until it is hidden.
        splash = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setImageResource(R.drawable.splash_brand)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(getColor(R.color.brand_bg))
        }
        loading = ProgressBar(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // setMargins takes pixels, so 120 here is 120 px and its physical size varies with
                // screen density.
                setMargins(0, 0, 0, 120)
            }
        }
        status = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                setMargins(48, 0, 48, 48)
            }
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            text = ""
            setOnClickListener {
                // A tap retries only while the text contains the retry phrase that bootstrap's
                // failure branch sets; taps at any other time are ignored.
                if (visibility == View.VISIBLE && text.toString().contains("点击重试")) bootstrap()
            }
        }

        frame.setBackgroundColor(getColor(R.color.brand_bg))
        // Later addView calls draw on top: WebView at the bottom, then splash, progress bar and
        // status text.
        frame.addView(swipeRefresh)
        frame.addView(splash)
        frame.addView(loading)
        frame.addView(status)
        setContentView(frame)
        // bootstrap sets this again, so it only matters until bootstrap runs.
        splashShownAt = SystemClock.uptimeMillis()

        setupWebView()
        // The callback is always enabled, so every system back press goes to handleNativeBack,
        // which decides between page handling, history back and finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleNativeBack()
            }
        })
        // Only the cold-start intent goes through captureAll; later intents arrive in onNewIntent
        // and use captureFromIntent.
        PromoBindCapture.captureAll(this, intent)
        bootstrap()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the new intent; the page is neither reloaded nor bootstrapped
        // again.
        setIntent(intent)
        PromoBindCapture.captureFromIntent(this, intent)
    }

    private fun applyAppChromeColors() {
        val barColor = getColor(R.color.brand_bg)
        window.statusBarColor = barColor
        window.navigationBarColor = barColor
        // 状态栏不透明，由窗口自行绘制系统栏背景
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // statusBarColor and navigationBarColor only take effect while this flag is set, which is
        // why it is added here.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Appends two tokens to the default user agent, each carrying appVersion, so the server
        // and page can tell they are running inside this shell.
        val ua = webView.settings.userAgentString + " HuangGuoApp/$appVersion HGApp/$appVersion"
        webView.settings.apply {
            userAgentString = ua
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start media without a tap.
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            textZoom = 100
            useWideViewPort = true
            loadWithOverviewMode = true
            // HTTPS pages may not load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Together with the next setting, this makes target="_blank" and window.open reach
            // onCreateWindow instead of being dropped.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }

        // The injected script checks that each method exists on this bridge object before calling
        // it.
        webView.addJavascriptInterface(HgBridge(), "HuangGuoNative")

        webView.webChromeClient = object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap {
                // Returns a 1×1 bitmap whose pixels start at zero, so the video placeholder is
                // transparent.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }

            /** 处理 target="_blank" 及 window.open：新窗口的链接交给系统打开 */
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // Returning false declines the new window when the message carries no transport.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                // The popup is never attached to the screen. It exists only to catch its first
                // navigation, pass the URL to openUrlOrScheme and then be destroyed.
                val popup = WebView(this@MainActivity)
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        openUrlOrScheme(request.url)
                        // Destruction is posted so it runs after this callback returns rather than
                        // inside the popup's own callback.
                        webView.post { view.destroy() }
                        return true
                    }

                    @Deprecated("Deprecated in Java")
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        openUrlOrScheme(Uri.parse(url))
                        webView.post { view.destroy() }
                        return true
                    }
                }
                transport.webView = popup
                // Hands the popup to the WebView, which then starts loading the new window's URL
                // into it.
                resultMsg.sendToTarget()
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load the URL; true means handleNav already sent
                // it elsewhere.
                return handleNav(request.url)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleNav(Uri.parse(url))
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Any page that starts loading in the WebView, including redirect targets, gets
                // its host added, so later links to that host stay in-app.
                rememberHost(url)
                updatePullRefreshEnabled(url)
                // 页面开始加载时即注入桥接
                injectNativeBridge()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Ends the pull-to-refresh spinner whether the load came from a pull or not.
                swipeRefresh.isRefreshing = false
                rememberHost(url)
                updatePullRefreshEnabled(url)
                injectNativeBridge()
                pageFinishedOnce = true
                // The splash stays up unless the page has signalled readiness or the fallback
                // timer has fired.
                tryDismissBrandSplash()
                // Status text and progress bar hide on page finish even while the splash is still
                // showing.
                status.visibility = View.GONE
                loading.visibility = View.GONE
            }
        }
    }

    /** 注入原生桥接与 API 种子；H5 可读 HuangGuoNative.getApiBase()（页面开始与结束时各注入一次） */
    private fun injectNativeBridge() {
        // Quotes and backslashes are stripped so the version cannot end the single-quoted JS
        // string it is placed in.
        val safeVer = appVersion.replace("'", "").replace("\\", "")
        // When there is no backup, nothing is emitted and window.__HG_API_SEED_BACKUP__ stays
        // undefined. In the script, each helper returns false (or an empty token) when the bridge
        // method is missing, so the page can fall back when opened in a plain browser. The style
        // tag is added only if no element with its id exists, so repeated injection does not
        // duplicate it.
        val backupSeed = if (runtimeApiBaseBackup.isNotEmpty()) {
            "window.__HG_API_SEED_BACKUP__='" +
                runtimeApiBaseBackup.replace("'", "").replace("\\", "") +
                "';"
        } else {
            ""
        }
        // 仅声明桥接与 JS 辅助函数，不在此处调用 checkUpdate
        webView.evaluateJavascript(
            """
            window.__HG_NATIVE_APP__=1;
            window.__HG_APP_VERSION__='$safeVer';
            window.__HG_API_SEED__='$runtimeApiBase';$backupSeed
            window.HGApp=window.HGApp||{};
            window.HGApp.checkUpdate=function(){
              try{ if(window.HuangGuoNative&&HuangGuoNative.checkUpdate){ HuangGuoNative.checkUpdate(); return true; } }catch(e){}
              return false;
            };
            window.HGApp.syncPullRefresh=function(path){
              try{
                var p=(path||location.pathname||'').toString();
                if(window.HuangGuoNative&&HuangGuoNative.onRouteChange){ HuangGuoNative.onRouteChange(p); return true; }
              }catch(e){}
              return false;
            };
            window.HGApp.notifySplashReady=function(){
              try{
                if(window.HuangGuoNative&&HuangGuoNative.onH5SplashReady){ HuangGuoNative.onH5SplashReady(); return true; }
              }catch(e){}
              return false;
            };
            window.HGApp.logEvent=function(name, propsJson){
              try{
                if(window.HuangGuoNative&&HuangGuoNative.logEvent){
                  HuangGuoNative.logEvent(String(name||''), propsJson==null?'':String(propsJson));
                  return true;
                }
              }catch(e){}
              return false;
            };
            window.HGApp.logScreen=function(path){
              try{
                if(window.HuangGuoNative&&HuangGuoNative.logScreen){
                  HuangGuoNative.logScreen(String(path||location.pathname||'/'));
                  return true;
                }
              }catch(e){}
              return false;
            };
            window.HGApp.getPromoBindToken=function(){
              try{
                if(window.HuangGuoNative&&HuangGuoNative.getPromoBindToken){
                  return String(HuangGuoNative.getPromoBindToken()||'');
                }
              }catch(e){}
              return '';
            };
            window.HGApp.openUrl=function(url){
              try{
                if(window.HuangGuoNative&&HuangGuoNative.openUrl){
                  HuangGuoNative.openUrl(String(url||'')); return true;
                }
              }catch(e){}
              return false;
            };
            try{ window.HGApp.syncPullRefresh(location.pathname); }catch(e){}
            (function(){
              try {
                if(!document.getElementById('hg-shell-tap-css')){
                  var s=document.createElement('style');
                  s.id='hg-shell-tap-css';
                  s.textContent='html,body{-webkit-tap-highlight-color:transparent}';
                  (document.head||document.documentElement).appendChild(s);
                }
              } catch(e) {}
            })();
            """.trimIndent(),
            null,
        )
    }

    /**
     * Matches "/play" or anything under "/play/", case-insensitively, ignoring query and fragment,
     * and also checks a hash route after '#'. For example, "/#/play/5?x=1" recurses on
     * "/play/5?x=1", cleans it to "/play/5" and returns true, while "/player" is false.
     */
    private fun isPlayPath(path: String): Boolean {
        val p = path.trim().lowercase()
        if ('#' in p && isPlayPath(p.substringAfter('#'))) return true
        val clean = p.substringBefore('?').substringBefore('#')
        return clean == "/play" || clean.startsWith("/play/")
    }

    private fun updatePullRefreshByPath(path: String?) {
        if (!::swipeRefresh.isInitialized) return
        // An empty or null path falls back to the path of the WebView's current URL, or "" if that
        // cannot be parsed.
        val p = path?.trim().orEmpty().ifEmpty {
            try {
                Uri.parse(webView.url ?: "").path ?: ""
            } catch (_: Exception) {
                ""
            }
        }
        // Pull-to-refresh is disabled on play paths and enabled everywhere else.
        swipeRefresh.isEnabled = !isPlayPath(p)
    }

    private fun updatePullRefreshEnabled(url: String?) {
        val path = try {
            // Uri.path excludes query and fragment, so a hash-routed URL yields only its path
            // before '#'.
            Uri.parse(url ?: webView.url ?: "").path ?: ""
        } catch (_: Exception) {
            ""
        }
        updatePullRefreshByPath(path)
    }

    /**
     * First offers the back press to the page's __HG_HANDLE_BACK__; if that does not report it
     * handled, the WebView goes back in its history, or the activity finishes when there is none.
     */
    private fun handleNativeBack() {
        webView.evaluateJavascript(
            """
            (function(){
              try {
                if (window.__HG_HANDLE_BACK__ && typeof window.__HG_HANDLE_BACK__ === 'function') {
                  if (window.__HG_HANDLE_BACK__()) return 'handled';
                }
                if (window.history && window.history.length > 1) {
                  /* 交给 WebView canGoBack */
                }
              } catch (e) {}
              return 'none';
            })();
            """.trimIndent(),
        ) { result ->
            val handled = result?.contains("handled") == true
            // Skips navigation if the activity was destroyed while the script ran.
            runOnUiThreadSafe {
                if (!handled) {
                    if (webView.canGoBack()) webView.goBack() else finish()
                }
            }
        }
    }

    private fun rememberHost(urlOrNull: String?) {
        if (urlOrNull.isNullOrBlank()) return
        try {
            val h = Uri.parse(urlOrNull).host
            if (!h.isNullOrBlank()) trustedHosts.add(h.lowercase())
        } catch (_: Exception) {
        }
    }

    private fun isTrustedHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        // Exact host match only: "m.example.com" does not match a stored "example.com".
        return trustedHosts.contains(host.lowercase())
    }

    /** 在应用内 WebView 加载或交系统处理，是否已消费 */
    private fun handleNav(uri: Uri?): Boolean {
        // A null URI or one without a scheme returns false, so the WebView handles it itself.
        if (uri == null) return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme == "http" || scheme == "https") {
            // Hosts in the set stay in the WebView; other http(s) hosts go to the system browser.
            // Every non-http scheme is sent out below.
            if (isTrustedHost(uri.host)) return false
            openUrlOrScheme(uri)
            return true
        }
        openUrlOrScheme(uri)
        return true
    }

    /** 系统浏览器 / 其它 App（tel、mailto、alipays 等） */
    internal fun openUrlOrScheme(uri: Uri?) {
        // Blank or schemeless input returns silently.
        val raw = uri?.toString()?.trim() ?: return
        if (raw.isEmpty()) return
        val scheme = uri.scheme?.lowercase() ?: return
        try {
            when (scheme) {
                "http", "https" -> {
                    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                "intent" -> {
                    // BROWSABLE is added, and component and selector are cleared, so the target
                    // comes from implicit resolution of the intent rather than from a class named
                    // in the URI.
                    val intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } else {
                        // With no matching activity, the browser_fallback_url extra is opened
                        // instead. Fallbacks that are themselves intent: URIs are skipped, so the
                        // recursion ends after one step.
                        val fb = intent.getStringExtra("browser_fallback_url")
                        if (!fb.isNullOrBlank() && !fb.startsWith("intent:", ignoreCase = true)) {
                            openUrlOrScheme(Uri.parse(fb))
                        }
                    }
                }
                else -> {
                    // tel, mailto and other schemes go to whatever app handles ACTION_VIEW for
                    // them.
                    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        } catch (e: Exception) {
            // Failures such as no matching activity are only logged; the caller gets no result.
            Log.w(TAG, "openUrlOrScheme failed: $raw", e)
        }
    }

    /** 常见模拟器/SDK 环境检测 */
    private fun isEmulator(): Boolean {
        // Heuristic that returns true if any build field matches. The product and hardware checks
        // are case-sensitive, while the model checks are not. The result is used only to skip the
        // hardware layer.
        val fp = Build.FINGERPRINT
        val model = Build.MODEL
        val product = Build.PRODUCT
        val hardware = Build.HARDWARE
        val manuf = Build.MANUFACTURER
        return fp.startsWith("generic") ||
            fp.contains("emulator", ignoreCase = true) ||
            model.contains("google_sdk", ignoreCase = true) ||
            model.contains("Emulator", ignoreCase = true) ||
            model.contains("Android SDK", ignoreCase = true) ||
            model.contains("sdk_gphone", ignoreCase = true) ||
            manuf.contains("Genymotion", ignoreCase = true) ||
            product.contains("sdk") ||
            product.contains("emulator") ||
            hardware.contains("goldfish") ||
            hardware.contains("ranchu")
    }

    /**
     * Runs from onCreate and from the retry tap. It resets splash and gate state, reseeds the host
     * set, then probes for an entry off the UI thread.
     */
    private fun bootstrap() {
        status.visibility = View.VISIBLE
        status.text = ""
        loading.visibility = View.VISIBLE
        // Stops any fade in progress before alpha is forced back to 1.
        splash.animate().cancel()
        splash.alpha = 1f
        splash.visibility = View.VISIBLE
        pageFinishedOnce = false
        h5SplashReady = false
        splashShownAt = SystemClock.uptimeMillis()
        // Drops timers from a previous run so an old dismiss or fallback cannot hide the new
        // splash early.
        splash.removeCallbacks(splashDismissRunnable)
        splash.removeCallbacks(splashFallbackRunnable)
        // Seed hosts are added before loading so the entry and its links stay in-app from the
        // first page.
        trustedHosts.clear()
        AppSeeds.list(BuildConfig.DEBUG).forEach { rememberHost(it) }
        rememberHost("")
        if (runtimeApiBaseBackup.isNotEmpty()) {
            rememberHost(runtimeApiBaseBackup)
        }
        // pickReachableAppEntry runs here because it may block on the network; any exception it or
        // later steps throw lands in the catch below.
        io.execute {
            try {
                val seeds = AppSeeds.list(BuildConfig.DEBUG)
                val entry = ConfigBootstrap.pickReachableAppEntry(seeds)
                entryUrl = entry
                // Written on this thread and read by the bridge on another, which is why the field
                // is volatile.
                runtimeApiBase = AppSeeds.apiBaseForAppEntry(entry)
                rememberHost(entry)
                rememberHost(runtimeApiBase)
                runOnUiThreadSafe {
                    webView.loadUrl(entry)
                    // The fallback countdown starts at loadUrl, not at splash show. If the page
                    // never signals readiness, the splash starts fading 14 s after this call, or
                    // at page finish if that comes later.
                    splash.postDelayed(splashFallbackRunnable, maxWaitH5SplashMs)
                    maybeCheckUpdate()
                }
            } catch (e: Exception) {
                Log.e(TAG, "bootstrap failed", e)
                runOnUiThreadSafe {
                    splash.removeCallbacks(splashDismissRunnable)
                    splash.removeCallbacks(splashFallbackRunnable)
                    splash.animate().cancel()
                    splash.alpha = 1f
                    // On failure the splash is hidden at once without a fade, and alpha is reset
                    // for the next attempt.
                    splash.visibility = View.GONE
                    loading.visibility = View.GONE
                    status.visibility = View.VISIBLE
                    status.text = "无法连接服务器，点击重试"
                }
            }
        }
    }

    /** 启动时不主动检查更新 */
    private fun maybeCheckUpdate() {}

    /** H5 调用 checkUpdate：获取版本信息后下载并安装 APK */
    fun requestUpdateFromJs() {
        // Bridge methods run off the UI thread, so the toast is posted and the network work goes
        // to io.
        runOnUiThreadSafe {
            Toast.makeText(this, "正在下载更新包…", Toast.LENGTH_SHORT).show()
        }
        io.execute {
            val info = ApkUpdater.fetchUpdateInfo(runtimeApiBase)
            if (info == null) {
                runOnUiThreadSafe {
                    Toast.makeText(this, "无法获取版本信息", Toast.LENGTH_LONG).show()
                }
                notifyUpdateResult(false, "无法获取版本信息")
                return@execute
            }
            // Only the first listed URL is tried.
            val url = info.apkUrls.firstOrNull()
            if (url == null) {
                runOnUiThreadSafe {
                    Toast.makeText(this, "后台未配置安装包地址", Toast.LENGTH_LONG).show()
                }
                notifyUpdateResult(false, "后台未配置安装包地址")
                return@execute
            }
            // On success, dl.message is the value passed to installApk.
            val dl = ApkUpdater.downloadApk(this, url)
            if (!dl.ok) {
                runOnUiThreadSafe {
                    Toast.makeText(this, dl.message, Toast.LENGTH_LONG).show()
                }
                notifyUpdateResult(false, dl.message)
                return@execute
            }
            runOnUiThreadSafe {
                // Installation starts on the UI thread. Only failures show a toast, but the page
                // receives the result either way.
                val inst = ApkUpdater.installApk(this, dl.message)
                if (!inst.ok) {
                    Toast.makeText(this, inst.message, Toast.LENGTH_LONG).show()
                }
                notifyUpdateResult(inst.ok, inst.message)
            }
        }
    }

    private fun notifyUpdateResult(ok: Boolean, message: String) {
        // Backslashes are escaped before quotes so the added escapes are not doubled, and line
        // breaks become spaces because a raw newline would end the JS string. For example, it's
        // becomes it\'s.
        val safe = message.replace("\\", "\\\\").replace("'", "\\'").replace("\r", " ").replace("\n", " ")
        val js = """
            try{
              window.dispatchEvent(new CustomEvent('hg-app-update-result',{
                detail:{ok:${if (ok) "true" else "false"},message:'$safe'}
              }));
            }catch(e){}
        """.trimIndent()
        runOnUiThreadSafe {
            webView.evaluateJavascript(js, null)
        }
    }

    /** H5 通过 addJavascriptInterface 调用（注册名 HuangGuoNative） */
    inner class HgBridge {
        /**
         * Returns the seed until bootstrap's io thread replaces it with the base derived from the
         * chosen entry.
         */
        @JavascriptInterface
        fun getApiBase(): String = runtimeApiBase

        /** 推广渠道号（推广者 id） */
        @JavascriptInterface
        fun getPromoAgentId(): String = ""

        /** 渠道绑定令牌，取自 PromoBindStore */
        @JavascriptInterface
        fun getPromoBindToken(): String {
            // Returns whatever the store holds for this activity.
            return PromoBindStore.get(this@MainActivity)
        }

        @JavascriptInterface
        fun checkUpdate() {
            // Repeated calls each queue a full update run on the io thread.
            requestUpdateFromJs()
        }

        /** H5 主页就绪后通知原生撤掉 splash */
        @JavascriptInterface
        fun onH5SplashReady() {
            // Moves to the UI thread so the flag and splash handling share a thread with
            // onPageFinished.
            runOnUiThreadSafe {
                h5SplashReady = true
                tryDismissBrandSplash()
            }
        }

        @JavascriptInterface
        fun logEvent(name: String?, propsJson: String?) {
            // A null name becomes an empty string; props are passed through and may be null.
            HgAnalytics.logEvent(name ?: "", propsJson)
        }

        @JavascriptInterface
        fun logScreen(path: String?) {
            // A blank or null path is logged as "/".
            HgAnalytics.logScreen(path?.takeIf { it.isNotBlank() } ?: "/")
        }

        /** 供 H5 直接开关下拉刷新（如播放页禁用） */
        @JavascriptInterface
        fun setPullRefreshEnabled(enabled: Boolean) {
            runOnUiThreadSafe {
                if (!::swipeRefresh.isInitialized) return@runOnUiThreadSafe
                // The value holds until the next route or page update recomputes it from the path.
                swipeRefresh.isEnabled = enabled
            }
        }

        /**
         * 单页应用切换 path 时由 H5 主动同步原生刷新策略（无需外链页面跳转）。
         */
        @JavascriptInterface
        fun onRouteChange(path: String?) {
            runOnUiThreadSafe {
                updatePullRefreshByPath(path)
            }
        }

        /** 供 H5 打开 intent、tel、alipays 等非 http 链接 */
        @JavascriptInterface
        fun openUrl(url: String?) {
            // Empty input is ignored. Unlike handleNav, no host check is made, so http links to
            // hosts in the set also open externally.
            val u = url?.trim().orEmpty()
            if (u.isEmpty()) return
            runOnUiThreadSafe {
                openUrlOrScheme(Uri.parse(u))
            }
        }
    }

    /** 页面加载完成且 H5 开屏就绪后才撤掉品牌开屏 */
    private fun tryDismissBrandSplash() {
        // Called from onPageFinished, onH5SplashReady and the fallback runnable; acts only when
        // both gates are set.
        if (!pageFinishedOnce || !h5SplashReady) return
        dismissBrandSplash()
    }

    private fun dismissBrandSplash() {
        // wait = max(0, minSplashMs − elapsed). Ready at 700 ms gives a 1300 ms wait; ready at
        // 2500 ms gives 0.
        val elapsed = SystemClock.uptimeMillis() - splashShownAt
        val wait = (minSplashMs - elapsed).coerceAtLeast(0)
        splash.removeCallbacks(splashDismissRunnable)
        // The fallback is no longer needed, and removing any pending dismiss keeps at most one
        // queued.
        splash.removeCallbacks(splashFallbackRunnable)
        splash.postDelayed(splashDismissRunnable, wait)
    }

    /**
     * Does nothing after destroy or if the splash is already hidden. A near-invisible splash is
     * hidden at once; otherwise it fades over 220 ms, then hides, with alpha restored to 1 for the
     * next bootstrap.
     */
    private val splashDismissRunnable = Runnable {
        if (destroyed.get()) return@Runnable
        if (splash.visibility != View.VISIBLE) return@Runnable
        splash.animate().cancel()
        if (splash.alpha <= 0.01f) {
            splash.visibility = View.GONE
            splash.alpha = 1f
            return@Runnable
        }
        splash.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction {
                // The end action can fire after destroy, so it checks the flag again.
                if (destroyed.get()) return@withEndAction
                splash.visibility = View.GONE
                splash.alpha = 1f
            }
            .start()
    }

    /**
     * Treats the page as ready; if the page has not finished yet, onPageFinished performs the
     * dismiss later.
     */
    private val splashFallbackRunnable = Runnable {
        h5SplashReady = true
        tryDismissBrandSplash()
    }

    /**
     * The flag is checked before posting and again when the block runs, because destroy may happen
     * in between.
     */
    private fun runOnUiThreadSafe(block: () -> Unit) {
        if (destroyed.get()) return
        runOnUiThread {
            if (!destroyed.get()) block()
        }
    }

    override fun onPause() {
        // The WebView pauses before the activity's own pause handling.
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // These three capture paths run on every resume, not just at start.
        PromoBindCapture.captureFromInstalledApk(this)
        PromoBindCapture.captureFromApkFilename(this)
        PromoBindCapture.captureFromDownloadManager(this)
    }

    override fun onDestroy() {
        // Set first so queued runnables and io callbacks skip their UI work.
        destroyed.set(true)
        if (::splash.isInitialized) {
            splash.removeCallbacks(splashDismissRunnable)
            splash.removeCallbacks(splashFallbackRunnable)
            splash.animate().cancel()
        }
        // The WebView is detached from its parent before being destroyed.
        swipeRefresh.removeView(webView)
        webView.destroy()
        // Interrupts any running probe or download and discards queued tasks.
        io.shutdownNow()
        super.onDestroy()
    }
}

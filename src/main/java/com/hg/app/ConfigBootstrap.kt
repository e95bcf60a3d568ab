/*
 * Probes candidate entry URLs in order and returns the first that answers HTTP at all. Each seed
 * is normalized to end in a slash and blank seeds are skipped. probe sends one GET per seed and
 * disconnects afterwards.
 */
package com.hg.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 多域名：按列表顺序做最小 HTTP 探测，返回第一个可达的子页地址。
 */
object ConfigBootstrap {
    fun pickReachableAppEntry(seeds: List<String>, timeoutMs: Int = 2_500): String {
        var lastErr: Exception? = null
        for (raw in seeds) {
            val normalized = normalizeAppEntry(raw)
            if (normalized.isEmpty()) continue
            try {
                probe(normalized, timeoutMs)
                return normalized
            } catch (e: Exception) {
                lastErr = e
            }
        }
        // Rethrows the error from the last failing seed; IllegalStateException is thrown only when
        // no seed was tried, as with an empty or all-blank list.
        throw lastErr ?: IllegalStateException("")
    }

    fun normalizeAppEntry(seed: String): String {
        val u = seed.trim()
        if (u.isEmpty()) return ""
        if (u.endsWith("/")) return u
        return "$u/"
    }

    private fun probe(url: String, timeoutMs: Int) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = true
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs
        c.useCaches = false
        c.requestMethod = "GET"
        c.setRequestProperty("Accept", "text/html,*/*")
        try {
            // 首次读取状态码失败时再试一次，仍失败则抛出首次的异常
            val code = try {
                c.responseCode
            } catch (e: IOException) {
                try {
                    c.responseCode
                } catch (_: Exception) {
                    throw e
                }
            }
            // Any status at or above 100 counts as reachable, so a 404 or 500 still selects this
            // seed; only connection errors or an invalid reply reject it.
            if (code < 100) throw IOException("HTTP $code")
        } finally {
            c.disconnect()
        }
    }
}

/*
 * Stores one token in private SharedPreferences. saveIfAbsent writes only while get returns empty,
 * so the first token captured stays for good.
 */
package com.hg.app

import android.content.Context

/** 渠道绑定令牌：只保存首次捕获到的值，之后的捕获不覆盖。 */
object PromoBindStore {
    private const val PREFS = "promo_bind"
    private const val KEY_TOKEN = "token"

    /** 已保存的令牌；没有时为 "" */
    fun get(context: Context): String =
        prefs(context).getString(KEY_TOKEN, null).orEmpty()

    fun saveIfAbsent(context: Context, token: String) {
        if (get(context).isNotEmpty()) return
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

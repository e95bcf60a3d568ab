/*
 * Starts analytics once, when the application process is created.
 */
package com.hg.app

import android.app.Application

class HgApp : Application() {
    override fun onCreate() {
        super.onCreate()
        HgAnalytics.init(this)
    }
}

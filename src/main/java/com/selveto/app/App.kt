/*
 * Application subclass that constructs an ApiRepository with itself as the argument when the
 * process starts.
 */
package com.selveto.app

import android.app.Application
import com.selveto.app.api.ApiRepository

/**
 * Application 入口 — 启动时创建 [ApiRepository]。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiRepository(this)
    }
}

/*
 * Loops until the coroutine is cancelled, waiting an hour before each check and refreshing the
 * session only while the repository reports a logged-in user.
 */
package com.selveto.app.ui

import android.util.Log
import kotlinx.coroutines.delay

class PeriodicNodeRefresher(
    private val viewModel: MainViewModel
) {

    // 定时刷新节点
    suspend fun refreshPeriodically() {
        // The first refresh happens only after a full hour, not at start.
        delay(60 * 60 * 1000L) // 1小时
        while (true) {
            if (viewModel.apiRepository.isLoggedIn()) {
                Log.d("NodeDebug", "定时刷新节点...")
                viewModel.refreshSession()
            }
            delay(60 * 60 * 1000L) // 1小时
        }
    }
}

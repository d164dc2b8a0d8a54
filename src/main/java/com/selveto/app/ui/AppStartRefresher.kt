/*
 * Checks the session once at app start by fetching user info through the view model's repository
 * and reporting the result through the view model's live data; on success it also starts the VIP
 * countdown and runs the device-kicked check.
 */
package com.selveto.app.ui

import android.util.Log
import com.selveto.app.api.ApiResult

/**
 * 应用启动刷新类
 */
class AppStartRefresher(private val viewModel: MainViewModel) {
    suspend fun refreshOnAppStart() {
        try {
            val result = viewModel.apiRepository.getUserInfo()
            if (result is ApiResult.Success) {
                // The countdown starts before loggedInLive is posted, and checkDeviceKicked
                // receives the same successful result.
                viewModel.startVipCountdown()
                viewModel.loggedInLive.postValue(true)
                Log.d("MainViewModel", "refreshOnAppStart: success")
                viewModel.checkDeviceKicked(result)
            } else if (result is ApiResult.Error) {
                Log.w("MainViewModel", "refreshOnAppStart: error code=${result.code}")
                // Only error code 410 posts false to sessionLive; every other error code is only
                // logged.
                if (result.code == 410) {
                    viewModel.sessionLive.postValue(false)
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so the caller never sees a failure.
            Log.e("MainViewModel", "refreshOnAppStart error", e)
        }
    }

}

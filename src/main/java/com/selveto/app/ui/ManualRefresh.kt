/*
 * Re-fetches user info on demand; the countdown restart and logged-in flag happen only for a
 * Success result, and an Error result is ignored.
 */
package com.selveto.app.ui

import com.selveto.app.api.ApiResult

/**
 * 手动刷新：重新拉取用户信息，成功时启动 VIP 倒计时并设置 loggedInLive=true。
 */
internal class ManualRefresh(
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        try {
            val result = viewModel.apiRepository.getUserInfo()
            if (result is ApiResult.Success) {
                viewModel.checkDeviceKicked(result)
                viewModel.startVipCountdown()
                viewModel.loggedInLive.postValue(true)
                android.util.Log.d("MainViewModel", "manualRefresh: userInfo updated")
            }
        } catch (e: Exception) {
            // Every exception, coroutine cancellation included, is logged and not rethrown.
            android.util.Log.e("MainViewModel", "manualRefresh getUserInfo error", e)
        }
    }
}

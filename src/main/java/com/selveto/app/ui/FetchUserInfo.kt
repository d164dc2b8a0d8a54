package com.selveto.app.ui

import com.selveto.app.api.ApiResult

/**
 * 协程：获取用户信息并启动 VIP 倒计时，设置 loggedInLive=true。
 * 结束后（出错时也一样）调用 onComplete 回调。
 */
internal class FetchUserInfo(
    private val viewModel: MainViewModel,
    private val onComplete: (() -> Unit)?
) {
    /**
     * The countdown and loggedInLive run even when getUserInfo returns an Error; only a thrown
     * exception skips them.
     */
    suspend fun run() {
        try {
            val result = viewModel.apiRepository.getUserInfo()
            if (result is ApiResult.Success) {
                viewModel.checkDeviceKicked(result)
            }
            viewModel.startVipCountdown()
            viewModel.loggedInLive.postValue(true)
        } catch (e: Exception) {
            // A cancelled scope ends here, without onComplete.
            if (e is kotlinx.coroutines.CancellationException) throw e
            android.util.Log.e("MainViewModel", "fetchUserInfo error", e)
        }
        // Called after the try block, so it fires on both success and error.
        onComplete?.invoke()
    }
}

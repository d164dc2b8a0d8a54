/*
 * Fetches user info after login and marks the session logged in even when the result is an Error,
 * then tells the callback whether the free VIP was still unclaimed.
 */
package com.selveto.app.ui

import androidx.lifecycle.viewModelScope
import com.selveto.app.api.ApiResult
import kotlinx.coroutines.launch

/**
 * 登录成功后续处理协程。
 * 获取用户信息、启动 VIP 倒计时，如尚未领取赠送 VIP 则自动领取。
 */
internal class LoginSuccessJob(
    private val viewModel: MainViewModel,
    private val callback: ((Boolean) -> Unit)?
) {
    suspend fun run() {
        var isFirstLogin = false
        try {
            val userInfoResult = viewModel.apiRepository.getUserInfo()
            viewModel.startVipCountdown()
            viewModel.loggedInLive.postValue(true)
            if (userInfoResult is ApiResult.Success && !userInfoResult.data.alreadyFreeVip) {
                isFirstLogin = true
                // Launched in viewModelScope and not awaited, so the callback does not wait for
                // the claim to finish.
                viewModel.viewModelScope.launch {
                    ClaimVipJob(viewModel).run()
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MainViewModel", "onLoginSuccess getUserInfo error", e)
        }
        // Runs after the try block, so when getUserInfo throws, the callback still fires with
        // false.
        callback?.invoke(isFirstLogin)
    }
}

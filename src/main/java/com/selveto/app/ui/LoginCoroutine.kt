/*
 * Logs in by email. It clears the stored session and cancels the VIP countdown job, then calls the
 * repository. On success it shows a dialog whose action is ActivityActionFunction with index 2. On
 * failure it resets the loading state and picks a message from the error code.
 */
package com.selveto.app.ui

import android.widget.ProgressBar
import android.widget.TextView
import com.selveto.app.api.ApiResult

// Constructor params = captured-value fields.
class LoginCoroutine(
    private val activity: LoginActivity,
    private val email: String,
    private val password: String,
    private val button: TextView,
    private val progress: ProgressBar
) {
    suspend fun run() {
        activity.viewModel.apiRepository.clearSession()
        activity.viewModel.vipCountdownJob?.cancel()
        val result = activity.viewModel.apiRepository.loginByEmail(email, password)
        val message: String
        if (result is ApiResult.Success) {
            // The return skips the setLoadingState(false) calls, so the button and progress bar
            // stay in loading state while the success dialog shows.
            activity.showMessageDialog("登录成功", ActivityActionFunction(2, activity))
            return
        }
        // Error codes 404, 410 and 401 each get their own message; any other code, or a result
        // that is neither Success nor Error, gets the generic retry message.
        if (result is ApiResult.Error && result.code == 404) {
            LoginActivity.setLoadingState(false, button, progress)
            message = "验证码错误"
        } else if (result is ApiResult.Error && result.code == 410) {
            LoginActivity.setLoadingState(false, button, progress)
            message = "账号不存在，请先绑定邮箱！"
        } else if (result is ApiResult.Error && result.code == 401) {
            LoginActivity.setLoadingState(false, button, progress)
            message = "当前账号已达到登录设备上限，请删除设备后再登录！"
        } else {
            LoginActivity.setLoadingState(false, button, progress)
            message = "登录失败，请重试！"
        }
        activity.showMessageDialog(message, null)
    }
}

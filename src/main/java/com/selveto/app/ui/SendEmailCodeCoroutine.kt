/*
 * Requests an email verification code and reports the outcome in a dialog. Success replaces the
 * activity's countdown timer with a new VerifyCodeTimer on the button, and failure re-enables the
 * button.
 */
package com.selveto.app.ui

import android.widget.TextView
import com.selveto.app.api.ApiResult

// Constructor params = captured-value fields.
class SendEmailCodeCoroutine(
    private val activity: RegisterActivity,
    private val email: String,
    private val button: TextView
) {
    suspend fun run() {
        val result = activity.viewModel.apiRepository.sendEmailCode(email)
        val message: String = if (result is ApiResult.Success) {
            activity.countDownTimer?.cancel()
            activity.countDownTimer = VerifyCodeTimer(button, 2).start()
            "发送成功"
        } else {
            button.isEnabled = true
            "发送失败"
        }
        RegisterActivity.showErrorDialog(activity, message)
    }
}

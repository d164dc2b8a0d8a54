/*
 * Requests a code for the phone. An ApiResult.Success restarts the button countdown; any other
 * result re-enables the button. Either way, a dialog reports the outcome.
 */
package com.selveto.app.ui

import android.widget.TextView
import com.selveto.app.api.ApiResult

internal suspend fun loginPhoneSendCodeCoroutine(
    activity: LoginActivity,
    phone: String,
    btnSendCode: TextView
) {
    val result = activity.viewModel.apiRepository.sendPhoneCode(phone)
    val msg = if (result is ApiResult.Success) {
        activity.countDownTimer?.cancel()
        activity.countDownTimer = VerifyCodeTimer(btnSendCode, 1).start()
        "验证码已发送"
    } else {
        btnSendCode.isEnabled = true
        "发送失败，请稍后重试"
    }
    activity.showMessageDialog(msg)
}

/*
 * Requests a login code for the email. Status 200 restarts the send button's countdown; any other
 * status re-enables the button. A dialog always follows, with its own message for 429.
 */
package com.selveto.app.ui

import android.widget.TextView

internal suspend fun loginEmailSendCodeCoroutine(
    activity: LoginActivity,
    email: String,
    btnSendCode: TextView
) {
    val result = activity.viewModel.apiRepository.sendVerifyCodePlain(email, "login")
    val msg = if (result.first == 200) {
        activity.countDownTimer?.cancel()
        activity.countDownTimer = VerifyCodeTimer(btnSendCode, 1).start()
        "验证码已发送"
    } else {
        btnSendCode.isEnabled = true
        when (result.first) {
            429 -> "已达到发送上限！"
            else -> "发送失败，请重试！"
        }
    }
    activity.showMessageDialog(msg)
}

/*
 * Requests a verification code for binding the email and reports the result in a dialog. On status
 * 200 it locks the email field and restarts the button countdown; otherwise it re-enables the
 * button, with its own message for 429.
 */
package com.selveto.app.ui

import android.widget.EditText
import android.widget.TextView

internal suspend fun bindEmailSendCodeCoroutine(
    activity: BindEmailActivity,
    email: String,
    etEmail: EditText,
    btnSendCode: TextView
) {
    val result = activity.viewModel.apiRepository.sendVerifyCodePlain(email, "bound")
    val msg = if (result.first == 200) {
        // 发送成功：禁用邮箱输入框，启动倒计时
        etEmail.isEnabled = false
        activity.countDownTimer?.cancel()
        activity.countDownTimer = VerifyCodeTimer(btnSendCode, 0).start()
        "验证码已发送！"
    } else {
        // 发送失败：恢复按钮
        btnSendCode.isEnabled = true
        when (result.first) {
            429 -> "已达到发送上限！"
            else -> "发送失败，请重试！"
        }
    }
    activity.showMessageDialog(msg)
}

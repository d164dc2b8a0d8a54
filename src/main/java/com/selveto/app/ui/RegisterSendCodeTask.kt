/*
 * Requests a code for the phone and always ends with a dialog carrying the outcome text.
 */
package com.selveto.app.ui

import android.widget.TextView
import com.selveto.app.api.ApiResult

suspend fun RegisterActivity.registerSendCodeTask(phone: String, button: TextView) {
    val msg = when (viewModel.apiRepository.sendPhoneCode(phone)) {
        is ApiResult.Success -> {
            // Cancelling first keeps only one countdown running on the button when a code is
            // resent.
            countDownTimer?.cancel()
            countDownTimer = VerifyCodeTimer(button, 2).start()
            "发送成功"
        }
        else -> {
            button.isEnabled = true
            "发送失败"
        }
    }
    RegisterActivity.showErrorDialog(this, msg)
}

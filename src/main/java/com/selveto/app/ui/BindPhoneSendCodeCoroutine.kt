/*
 * Sends a bind code to the phone through the repository, then shows a dialog with the outcome from
 * either branch.
 */
package com.selveto.app.ui

import com.selveto.app.api.ApiResult

// Constructor params = captured-value fields.
class BindPhoneSendCodeCoroutine(
    private val activity: BindPhoneActivity,
    private val phone: String
) {
    suspend fun run() {
        val result = activity.viewModelLazy.value.apiRepository.sendPhoneCodeForBind(phone)
        val message: String = if (result is ApiResult.Success) {
            // The previous countdown is cancelled before the new timer replaces it in the
            // activity's shared countDownTimer field.
            activity.countDownTimer?.cancel()
            activity.countDownTimer = BindPhoneCountDownTimer(activity).start()
            "发送成功"
        } else {
            // No timer starts on failure, so the button is re-enabled to allow another attempt.
            activity.binding.sendButton.isEnabled = true
            "发送失败"
        }
        activity.showMessageDialog(message, null)
    }
}

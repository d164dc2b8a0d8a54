/*
 * Submits the phone and code through the repository. Success shows a dialog whose dismiss runs
 * ActivityActionFunction case 1; any other result re-enables the bind button and shows a failure
 * dialog.
 */
package com.selveto.app.ui

import com.selveto.app.api.ApiResult

suspend fun BindPhoneActivity.bindPhoneTask(phone: String, code: String) {
    when (viewModel.apiRepository.bindPhone(phone, code, "")) {
        is ApiResult.Success -> {
            val onDismiss = ActivityActionFunction(1, this)
            showMessageDialog("绑定成功！", onDismiss)
        }
        else -> {
            binding.btnBind.isEnabled = true
            showMessageDialog("绑定失败", null)
        }
    }
}

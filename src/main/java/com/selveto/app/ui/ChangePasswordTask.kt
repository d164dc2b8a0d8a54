/*
 * Sends the password change and acts on the result. Success clears the stored session and shows a
 * dialog that finishes the activity on dismiss. An error re-enables the button, hides the optional
 * progress bar and shows a message, and any other result leaves the views unchanged.
 */
package com.selveto.app.ui

import android.view.View
import android.widget.ProgressBar
import androidx.core.view.isVisible
import com.selveto.app.api.ApiResult

suspend fun ChangePasswordActivity.changePasswordTask(old: String, new: String, button: View, progress: ProgressBar?) {
    when (val result = viewModel.apiRepository.changePassword(old, new)) {
        is ApiResult.Success -> {
            viewModel.apiRepository.clearSession()
            showMessageDialog("密码修改成功，请重新登录", FinishActivityAction(this, 0))
        }
        is ApiResult.Error -> {
            button.isEnabled = true
            progress?.isVisible = false
            // An empty server message falls back to a fixed retry text.
            showMessageDialog(result.message.ifEmpty { "修改失败，请重试" }, null)
        }
        else -> {}
    }
}

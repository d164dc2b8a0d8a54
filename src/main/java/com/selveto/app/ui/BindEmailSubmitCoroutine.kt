/*
 * Submits the email and code for binding and hides the progress bar in every branch before showing
 * a dialog. On 409 or any other failure it re-enables the submit button, and each has its own
 * message.
 */
package com.selveto.app.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

internal suspend fun bindEmailSubmitCoroutine(
    activity: BindEmailActivity,
    email: String,
    code: String,
    pb: ProgressBar,
    btnSubmit: TextView
) {
    val result = activity.viewModel.apiRepository.bindEmailPlain(email, code)
    when (result.first) {
        200 -> {
            pb.visibility = View.GONE
            // 绑定成功：关闭弹窗后返回上一级
            activity.showMessageDialog("绑定成功！",
                ActivityActionFunction(0, activity))
        }
        409 -> {
            btnSubmit.isEnabled = true
            pb.visibility = View.GONE
            activity.showMessageDialog("该邮箱已被其他账号绑定")
        }
        else -> {
            btnSubmit.isEnabled = true
            pb.visibility = View.GONE
            activity.showMessageDialog("绑定失败，请重试！")
        }
    }
}

/*
 * Submits a registration, by email when the activity's tabIndex is 0 and by phone otherwise,
 * reading the address and verification code from the screen's fields. Success refreshes configs
 * and restarts the app at MainActivity in a new, cleared task. Failure restores the button and
 * shows the error message.
 */
package com.selveto.app.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.selveto.app.R
import com.selveto.app.api.ApiResult

// Constructor params = captured-value fields.
class RegisterSubmitCoroutine(
    private val activity: RegisterActivity,
    private val code: String,
    private val button: TextView,
    private val progress: ProgressBar
) {
    suspend fun run() {
        // Any tabIndex other than 0, not only 1, takes the phone path, and both field values are
        // trimmed before sending.
        val result: ApiResult<*> = if (activity.tabIndex == 0) {
            val email = activity.findViewById<EditText>(R.id.etRegEmail).text.toString().trim()
            val vCode = activity.findViewById<EditText>(R.id.etEmailCode).text.toString().trim()
            activity.viewModel.apiRepository.registerByEmail(email, vCode, code)
        } else {
            val phone = activity.findViewById<EditText>(R.id.etRegPhone).text.toString().trim()
            val vCode = activity.findViewById<EditText>(R.id.etPhoneCode).text.toString().trim()
            activity.viewModel.apiRepository.registerByPhone(phone, vCode, code)
        }
        if (result is ApiResult.Success) {
            activity.viewModel.refreshConfigs(null)
            activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            activity.finish()
        } else {
            button.isEnabled = true
            progress.visibility = View.GONE
            // Any non-Success result is cast to Error here, and an empty error message falls back
            // to a fixed failure text.
            val msg = (result as ApiResult.Error).message
            RegisterActivity.showErrorDialog(activity, msg.ifEmpty { "注册失败" })
        }
    }
}

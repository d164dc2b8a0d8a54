/*
 * Runs the login screen in one of two modes, chosen by the boolean "from_switch" intent extra.
 * Without it, an existing login from the view model's repository goes straight to MainActivity;
 * otherwise the form is hidden and a guest login runs, retried through a message dialog on each
 * failure. With the extra, only the email form is shown, with a back button and listeners on the
 * send-code and login buttons. Sending a code disables its button and starts a 60-second countdown
 * that re-enables it. The running timer is kept in a field so onDestroy can cancel it.
 */
package com.selveto.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selveto.app.R
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    /**
     * Activity-scoped view model from the viewModels delegate; its repository decides the early
     * skip in onCreate.
     */
    val viewModel: MainViewModel by viewModels()

    /**
     * Holds the latest send-code countdown so onDestroy can cancel it; each successful send
     * overwrites the reference.
     */
    var countDownTimer: CountDownTimer? = null

    companion object {
        const val DEFAULT_STATE = 0

        @JvmStatic
        fun setLoadingState(enabled: Boolean, sendButton: TextView, progress: ProgressBar) {
            sendButton.isEnabled = !enabled
            progress.visibility = if (enabled) View.VISIBLE else View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val switchServer = intent.getBooleanExtra("from_switch", false)
        // Exits before setContentView, so no layout is inflated when an existing login is reused;
        // show_welcome is passed as false here.
        if (!switchServer && viewModel.repository.isLoggedIn()) {
            navigateToMain(false)
            return
        }
        setContentView(R.layout.activity_login)
        val tabEmail = findViewById<TextView>(R.id.tabEmail)
        val tabPhone = findViewById<TextView>(R.id.tabPhone)
        val layoutEmail = findViewById<View>(R.id.layoutEmail)
        val layoutPhone = findViewById<View>(R.id.layoutPhone)
        val etRegEmail = findViewById<EditText>(R.id.etRegEmail)
        val etEmailCode = findViewById<EditText>(R.id.etEmailCode)
        val btnSendEmailCode = findViewById<TextView>(R.id.btnSendEmailCode)
        val etRegPhone = findViewById<EditText>(R.id.etRegPhone)
        val etPhoneCode = findViewById<EditText>(R.id.etPhoneCode)
        val btnSendPhoneCode = findViewById<TextView>(R.id.btnSendPhoneCode)
        val btnLogin = findViewById<TextView>(R.id.btnLogin)
        val tvSkip = findViewById<TextView>(R.id.tvSkipLogin)
        val progressLogin = findViewById<ProgressBar>(R.id.progressLogin)
        // Guest mode leaves only the spinner visible; the return keeps the listeners below from
        // being attached.
        if (!switchServer) {
            tabEmail.visibility = View.GONE
            tabPhone.visibility = View.GONE
            layoutEmail.visibility = View.GONE
            layoutPhone.visibility = View.GONE
            btnLogin.visibility = View.GONE
            tvSkip.visibility = View.GONE
            progressLogin.visibility = View.VISIBLE
            // lifecycleScope cancels the guest login if the activity is destroyed first.
            lifecycleScope.launch {
                performGuestLogin(progressLogin)
            }
            return
        }
        // Switch mode hides the phone tab, phone layout and skip link, and highlights the email
        // tab.
        tabPhone.visibility = View.GONE
        layoutPhone.visibility = View.GONE
        tvSkip.visibility = View.GONE
        tabEmail.setTextColor(getColor(R.color.primary))
        layoutEmail.visibility = View.VISIBLE
        val btnBack = findViewById<ImageView>(R.id.btnBackLogin)
        btnBack.visibility = View.VISIBLE
        btnBack.setOnClickListener { finish() }
        btnSendEmailCode.setOnClickListener(LoginClickListener(etRegEmail, this, btnSendEmailCode, 0))
        btnSendPhoneCode.setOnClickListener(LoginClickListener(etRegPhone, this, btnSendPhoneCode, 1))
        btnLogin.setOnClickListener(FormSubmitListener(etRegEmail, etEmailCode, this, btnLogin, progressLogin))
    }

    private fun handleSendCode(inputView: EditText, sendButton: TextView, isEmail: Boolean) {
        if (sendButton.isEnabled && sendButton.text.toString().contains("s")) return
        // Input is trimmed, so whitespace alone counts as empty and only shows a toast.
        val value = inputView.text.toString().trim()
        if (value.isEmpty()) {
            Toast.makeText(this, if (isEmail) "请输入邮箱" else "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        // Wraps the chosen view model call as a suspend lambda, so sendCodeButton runs either
        // channel the same way.
        val sendAction: suspend (String) -> Result<String?> = if (isEmail) {
            { v -> viewModel.sendEmailCode(v) }
        } else {
            { v -> viewModel.sendPhoneCode(v) }
        }
        sendCodeButton(value, sendButton, sendAction)
    }

    private fun sendCodeButton(
        account: String,
        sendButton: TextView,
        action: suspend (String) -> Result<String?>
    ) {
        lifecycleScope.launch {
            // Disabled before the suspend call, so further taps can't start a second request while
            // it waits.
            sendButton.isEnabled = false
            val result = action(account)
            result.onSuccess { message ->
                Toast.makeText(this@LoginActivity, message ?: "验证码已发送", Toast.LENGTH_SHORT).show()
                // Runs 60000 ms in 1000 ms ticks; the label uses integer division, so 59400 ms
                // shows "59s". The button stays disabled until onFinish re-enables it and restores
                // the label.
                countDownTimer = object : CountDownTimer(60000L, 1000L) {
                    override fun onTick(ms: Long) {
                        sendButton.text = "${ms / 1000}s"
                    }
                    override fun onFinish() {
                        sendButton.isEnabled = true
                        sendButton.text = "获取"
                    }
                }.start()
            }.onFailure { e ->
                Toast.makeText(this@LoginActivity, e.message ?: "发送失败", Toast.LENGTH_LONG).show()
                // A failed send re-enables the button at once, with no countdown.
                sendButton.isEnabled = true
            }
        }
    }

    private fun handleEmailLogin(
        etEmail: EditText,
        etCode: EditText,
        loginButton: TextView,
        progress: ProgressBar
    ) {
        // The email is checked before the code; either empty value shows its own toast and returns
        // before any coroutine starts.
        val email = etEmail.text.toString().trim()
        val code = etCode.text.toString().trim()
        if (email.isEmpty()) {
            Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show()
            return
        }
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            // Only the failure branch clears the loading state, because success leaves this
            // screen.
            setLoadingState(true, loginButton, progress)
            viewModel.emailCodeLogin(email, code)
                .onSuccess {
                    Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                    navigateToMain(true)
                }
                .onFailure {
                    Toast.makeText(this@LoginActivity, it.message ?: "登录失败", Toast.LENGTH_LONG).show()
                    setLoadingState(false, loginButton, progress)
                }
        }
    }

    fun navigateToMain(fromLogin: Boolean) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("show_welcome", fromLogin)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity can't return
        // here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so onTick and onFinish no longer touch this activity's views after
        // it is destroyed.
        countDownTimer?.cancel()
    }

    /**
     * Retries have no limit and are driven by the user: each failure hides the spinner and shows a
     * dialog, and its confirm action launches this method again, which shows the spinner before
     * the next attempt.
     */
    private suspend fun performGuestLogin(progress: ProgressBar) {
        progress.visibility = View.VISIBLE
        viewModel.guestLogin()
            .onSuccess { navigateToMain(true) }
            .onFailure { e ->
                progress.visibility = View.GONE
                showMessageDialog(e.message ?: "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5") {
                    lifecycleScope.launch {
                        performGuestLogin(progress)
                    }
                }
            }
    }

    fun showMessage(message: String, onConfirm: (() -> Any?)?) = showMessageDialog(message, onConfirm)

    fun showMessageDialog(
        message: String,
        onConfirm: (() -> Any?)? = null
    ) {
        // Skips the dialog when the activity is finishing or destroyed; onConfirm then never runs,
        // so a guest retry stops there.
        if (isFinishing || isDestroyed) return
        val dialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("\u786e\u5b9a", ConfirmDialogListener(onConfirm, 4))
        dialog.showDialog()
    }
}

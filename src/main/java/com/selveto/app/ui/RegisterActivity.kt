/*
 * Registration screen with an email tab and a phone tab; only the email path contacts the server,
 * through registerByEmail on the MainViewModel's repository. onCreate closes at once for a
 * logged-in user and otherwise wires the tabs and buttons, with tabIndex holding the active tab
 * and updateModeViews redrawing both tabs from it. The register button checks input locally, first
 * the password, then the email and code, before sending the request, and errors appear in a dialog
 * guarded against a finishing activity.
 */
package com.selveto.app.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selveto.app.R
import com.selveto.app.api.ApiResult
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    /**
     * viewModels() gives this activity its own MainViewModel, whose init also loads configs,
     * registers the VPN receiver and starts the periodic refresh.
     */
    val viewModel: MainViewModel by viewModels()
    /**
     * Kept so that a new countdown or onDestroy can cancel the running one.
     */
    var countDownTimer: CountDownTimer? = null
    @JvmField var tabIndex = 0  // 0: 邮箱, 1: 电话

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // 已登录直接关闭
        if (viewModel.apiRepository.isLoggedIn()) {
            // Returning after finish keeps the views from being wired.
            finish()
            return
        }

        findViewById<View>(R.id.btnBack).setOnClickListener(RegisterClickListener(this, 0))

        val tabEmail = findViewById<TextView>(R.id.tabEmail)
        val tabPhone = findViewById<TextView>(R.id.tabPhone)
        val layoutEmail = findViewById<View>(R.id.layoutEmail)
        val layoutPhone = findViewById<View>(R.id.layoutPhone)
        tabEmail.setOnClickListener(RegisterModeClickListener(this, tabEmail, tabPhone, layoutEmail, layoutPhone, 0))
        tabPhone.setOnClickListener(RegisterModeClickListener(this, tabEmail, tabPhone, layoutEmail, layoutPhone, 1))
        // Run once so that the initial colours and layouts match tabIndex 0.
        updateModeViews(tabEmail, this, tabPhone, layoutEmail, layoutPhone)

        findViewById<TextView>(R.id.btnSendEmailCode).setOnClickListener(RegisterClickListener(this, 1))

        findViewById<TextView>(R.id.btnSendPhoneCode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.etRegPhone).text.toString().trim()
            // Only the length is checked, so any 11-character string such as "1380013800a" passes;
            // even then only a toast appears and no code is sent.
            if (phone.isEmpty() || phone.length != 11) {
                showErrorDialog(this, "请输入有效手机号")
                return@setOnClickListener
            }
            Toast.makeText(this, "⚠️ 手机号注册暂未开放", Toast.LENGTH_SHORT).show()
        }

        findViewById<TextView>(R.id.btnRegister).setOnClickListener {
            val email = findViewById<EditText>(R.id.etRegEmail).text.toString().trim()
            val phone = findViewById<EditText>(R.id.etRegPhone).text.toString().trim()
            val password = findViewById<EditText>(R.id.etRegPassword).text.toString()
            val confirm = findViewById<EditText>(R.id.etRegPassword2).text.toString()
            val emailCode = findViewById<EditText>(R.id.etEmailCode).text.toString().trim()

            // Password rules are checked before the tab, so they apply to both modes.
            if (password.length < 6) {
                showErrorDialog(this, "密码长度至少 6 位")
                return@setOnClickListener
            }
            if (password != confirm) {
                showErrorDialog(this, "两次输入的密码不一致")
                return@setOnClickListener
            }

            if (tabIndex == 0) {
                // Only a non-empty string containing "@" is needed; "a@" passes.
                if (email.isEmpty() || !email.contains("@")) {
                    showErrorDialog(this, "请输入有效邮箱地址")
                    return@setOnClickListener
                }
                if (emailCode.isEmpty()) {
                    showErrorDialog(this, "请输入验证码")
                    return@setOnClickListener
                }
                // lifecycleScope cancels the request when the activity is destroyed, and the
                // result is handled on the main thread; other ApiResult subtypes are ignored.
                lifecycleScope.launch {
                    val result = viewModel.apiRepository.registerByEmail(email, emailCode, password)
                    when (result) {
                        is ApiResult.Success -> {
                            Toast.makeText(this@RegisterActivity, "✅ 注册成功", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                        is ApiResult.Error -> showErrorDialog(this@RegisterActivity, result.message)
                        else -> {}
                    }
                }
            } else {
                // The phone tab never sends a registration request.
                Toast.makeText(this, "⚠️ 手机号注册暂未开放", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Disables the button and shows whole seconds left, truncated by integer division, so 59,600
     * ms shows "59s"; on finish the button is enabled again with its send label.
     */
    private fun startCountdown(btn: TextView, millis: Long) {
        countDownTimer?.cancel()
        btn.isEnabled = false
        countDownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(ms: Long) { btn.text = "${ms / 1000}s" }
            override fun onFinish() { btn.isEnabled = true; btn.text = "发送" }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from writing to a destroyed activity's button.
        countDownTimer?.cancel()
    }

    companion object {
        @JvmStatic
        fun updateModeViews(tabEmail: TextView, activity: RegisterActivity, tabPhone: TextView, layoutEmail: View, layoutPhone: View) = with(activity) {
            // Both tabs and both layouts follow tabIndex: with 1, the phone tab takes the primary
            // colour and the email layout is hidden.
            tabEmail.setTextColor(if (tabIndex == 0) getColor(R.color.primary) else getColor(R.color.text_secondary))
            tabPhone.setTextColor(if (tabIndex == 1) getColor(R.color.primary) else getColor(R.color.text_secondary))
            layoutEmail.visibility = if (tabIndex == 0) View.VISIBLE else View.GONE
            layoutPhone.visibility = if (tabIndex == 1) View.VISIBLE else View.GONE
        }

        @JvmStatic
        fun showErrorDialog(ctx: RegisterActivity, msg: String) {
            // Skipped while finishing or destroyed, because a dialog cannot be shown on a window
            // that is going away.
            if (!ctx.isFinishing && !ctx.isDestroyed)
                AlertDialog.Builder(ctx).setMessage(msg)
                    .setPositiveButton("确定", ConfirmDialogListener(null, 5))
                    .showStyled()
        }
        const val REQUEST_CODE = 0
    }
}

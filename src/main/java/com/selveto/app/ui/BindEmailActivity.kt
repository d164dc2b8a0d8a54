/*
 * Hosts the bind-email form. The send-code and submit buttons get listeners that are given the
 * fields, the button and a reference to this activity. The countdown timer field is cancelled when
 * the screen is destroyed. showMessage and showMessageDialog report results in a one-button
 * dialog.
 */
package com.selveto.app.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.selveto.app.R

class BindEmailActivity : AppCompatActivity() {

    val viewModel: MainViewModel by viewModels()

    /**
     * Cancelled in onDestroy, so a running countdown stops when the screen goes.
     */
    var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_email)
        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etCode = findViewById<EditText>(R.id.etCode)
        val btnSendCode = findViewById<TextView>(R.id.btnSendCode)
        val btnSubmit = findViewById<TextView>(R.id.btnSubmit)
        val progressBind = findViewById<ProgressBar>(R.id.progressBind)
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        btnSendCode.setOnClickListener(EmailBindClickListener(etEmail, this, btnSendCode, 0))
        btnSubmit.setOnClickListener(FormSubmitListener(etEmail, etCode, btnSubmit, progressBind, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    /**
     * showMessage requires its action argument and passes it on to showMessageDialog, where it may
     * be null.
     */
    fun showMessage(msg: String, action: (() -> Any?)?) = showMessageDialog(msg, action)

    fun showMessageDialog(msg: String, onConfirm: (() -> Any?)? = null) {
        // A dialog cannot be attached to the window of a finishing or destroyed activity, so the
        // message is dropped.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton("\u786e\u5b9a", ConfirmDialogListener(onConfirm, 0))
            .showDialog()
    }
}

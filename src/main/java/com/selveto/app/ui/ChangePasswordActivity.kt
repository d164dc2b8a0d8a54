/*
 * Hosts the change-password form. A single ChangePasswordClickListener is given the three password
 * fields, the submit button, the progress bar and a reference to this activity. Results come back
 * through showMessage, which shows a one-button dialog.
 */
package com.selveto.app.ui

import android.os.Bundle
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.selveto.app.R

class ChangePasswordActivity : AppCompatActivity() {

    val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        val etOld = findViewById<EditText>(R.id.etOldPassword)
        val etNew = findViewById<EditText>(R.id.etNewPassword)
        val etConfirm = findViewById<EditText>(R.id.etConfirmPassword)
        val btnSubmit = findViewById<TextView>(R.id.btnSubmit)
        val progressChange = findViewById<ProgressBar>(R.id.progressChange)
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        // The whole submit flow lives in this one listener, which is given every view it touches.
        btnSubmit.setOnClickListener(ChangePasswordClickListener(etOld, etNew, etConfirm, this, btnSubmit, progressChange))
    }

    /**
     * Forwards to showMessageDialog, where the action may be null.
     */
    fun showMessage(msg: String, action: (() -> Unit)?) = showMessageDialog(msg, action)

    fun showMessageDialog(msg: String, onConfirm: (() -> Unit)?) {
        // Skips the dialog while the activity is finishing or destroyed, since it could not be
        // attached there.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton("\u786e\u5b9a", ConfirmDialogListener(onConfirm, 2))
            .showDialog()
    }
}

/*
 * Hosts the bind-phone form through view binding. The back, send-code and submit views each get a
 * BindPhoneClickListener with its own index from 0 to 2. The ViewModel comes from a ViewModelLazy
 * built by hand from this activity's store, factory and creation extras.
 */
package com.selveto.app.ui

import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelLazy
import databinding.BindPhoneBinding

class BindPhoneActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any listener is attached, so the listeners can rely on it.
     */
    lateinit var binding: BindPhoneBinding

    val viewModelLazy: Lazy<MainViewModel> = ViewModelLazy(
        MainViewModel::class,
        ViewModelStoreProvider(this, 0),
        ViewModelFactoryProvider(this),
        CreationExtrasProvider(this, 0)
    )

    /**
     * The ViewModel is created on first access through viewModelLazy, not at construction.
     */
    val viewModel: MainViewModel by viewModelLazy

    /**
     * Cancelled in onDestroy so the countdown does not outlive the screen.
     */
    var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BindPhoneBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener(BindPhoneClickListener(this, 0))
        binding.sendCodeButton.setOnClickListener(BindPhoneClickListener(this, 1))
        binding.submitButton.setOnClickListener(BindPhoneClickListener(this, 2))
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    fun showMessageDialog(msg: String, onConfirm: (() -> Any?)?) {
        // The message is skipped once the activity is finishing or destroyed, since the dialog
        // would have no window to attach to.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton("\u786e\u5b9a", ConfirmDialogListener(onConfirm, 1))
            .showDialog()
    }
}

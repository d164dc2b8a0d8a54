/*
 * Handles taps on the phone-binding screen, with mode picking the action: 0 closes the screen, 1
 * requests a verification code for the typed number, and any other value submits the number and
 * code for binding. The two network paths read trimmed text from the activity's binding, check it,
 * disable the tapped button and start their work in the activity's lifecycle scope, so that work
 * is cancelled when the activity is destroyed.
 */
package com.selveto.app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class BindPhoneClickListener implements View.OnClickListener {

    public final int mode;
    public final BindPhoneActivity activity;

    public BindPhoneClickListener(BindPhoneActivity bindPhoneActivity, int i) {
        this.mode = i;
        this.activity = bindPhoneActivity;
    }

    @Override
    public final void onClick(View view) {
        BindPhoneActivity bindPhoneActivity = this.activity;
        String phoneNumber;

        switch (this.mode) {
            case 0:
                bindPhoneActivity.finish();
                return;
            case 1:
                // The binding is set up when the activity is created; reading it earlier throws
                // with the field name.
                phoneNumber = StringsKt.trim(bindPhoneActivity.getBinding().phoneInput.getText().toString()).toString();
                // An empty number does nothing at all. Only a non-empty number shorter than 10
                // characters gets the error dialog: "12345" (5) shows it, while "13800000000" (11)
                // goes on.
                if (!phoneNumber.isEmpty()) {
                    if (phoneNumber.length() < 10) {
                        bindPhoneActivity.showMessageDialog("请输入正确的手机号", null);
                    } else {
                        // Disabling the button first stops a second tap from starting another
                        // request while this one is running.
                        bindPhoneActivity.getBinding().sendCodeButton.setEnabled(false);
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(bindPhoneActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                (s, c) -> new BindPhoneSendCodeCoroutine(bindPhoneActivity, phoneNumber).run(c));
                    }
                }
                return;
            default:
                String phoneVal = StringsKt.trim(bindPhoneActivity.getBinding().phoneInput.getText().toString()).toString();
                String codeVal = StringsKt.trim(bindPhoneActivity.getBinding().codeInput.getText().toString()).toString();

                if (!phoneVal.isEmpty() && !codeVal.isEmpty()) {
                    bindPhoneActivity.getBinding().submitButton.setEnabled(false);
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(bindPhoneActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (s, c) -> BindPhoneTaskKt.bindPhoneTask(bindPhoneActivity, phoneVal, codeVal, c));
                }
                return;
        }
    }
}

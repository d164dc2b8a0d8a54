package com.selveto.app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import databinding.BindPhoneBinding;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Click listener for the bind-phone screen; mode 0 closes it, 1 sends a code, and any other mode
 * submits the binding.
 */
public final class BindPhoneClickListener implements View.OnClickListener {

    public final int mode;
    public final BindPhoneActivity activity;

    public BindPhoneClickListener(BindPhoneActivity bindPhoneActivity, int i) {
        this.mode = i;
        this.activity = bindPhoneActivity;
    }

    @Override
    public final void onClick(View view) {
        BindPhoneActivity bindPhoneActivity;
        CharSequence trimmedPhone;
        String phoneNumber;
        CharSequence trimmedCode;

        switch (this.mode) {
            case 0:

                this.activity.finish();
                return;
            case 1:
                bindPhoneActivity = this.activity;

                BindPhoneBinding binding = bindPhoneActivity.binding;
                // The binding is set up when the activity is created; a null here throws through
                // b0 with the field name.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                trimmedPhone = StringsKt.trim(binding.phoneInput.getText().toString());
                phoneNumber = trimmedPhone.toString();
                // An empty phone does nothing at all; a non-empty phone shorter than 10 characters
                // gets a message.
                if (!phoneNumber.isEmpty()) {
                    if (phoneNumber.length() < 10) {
                        bindPhoneActivity.showMessageDialog("请输入正确的手机号", null);
                    } else {
                        BindPhoneBinding binding2 = bindPhoneActivity.binding;
                        if (binding2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        // The send button is disabled before the request to prevent repeat sends.
                        binding2.sendCodeButton.setEnabled(false);
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(bindPhoneActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                (s, c) -> new BindPhoneSendCodeCoroutine(bindPhoneActivity, phoneNumber).run(c));
                    }
                }
                return;
            default:
                bindPhoneActivity = this.activity;

                BindPhoneBinding binding3 = bindPhoneActivity.binding;
                if (binding3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                trimmedPhone = StringsKt.trim(binding3.phoneInput.getText().toString());
                String phoneVal = trimmedPhone.toString();

                BindPhoneBinding binding4 = bindPhoneActivity.binding;
                if (binding4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                trimmedCode = StringsKt.trim(binding4.codeInput.getText().toString());
                String codeVal = trimmedCode.toString();

                // Both phone and code must be non-empty; this branch has no length check and no
                // message.
                if (!phoneVal.isEmpty() && !codeVal.isEmpty()) {
                    BindPhoneBinding binding5 = bindPhoneActivity.binding;
                    if (binding5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    // Submit is disabled before the coroutine starts, to prevent a double bind.
                    binding5.submitButton.setEnabled(false);
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(bindPhoneActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (s, c) -> BindPhoneTaskKt.bindPhoneTask(bindPhoneActivity, phoneVal, codeVal, c));
                }
                return;
        }
    }
}

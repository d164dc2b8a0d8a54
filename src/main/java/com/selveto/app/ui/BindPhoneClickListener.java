package com.selveto.app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import databinding.BindPhoneBinding;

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
        int i;
        CharSequence trimmedPhone;
        String phoneNumber;
        CharSequence trimmedCode;

        switch (this.mode) {
            case 0:
                i = BindPhoneActivity.REQUEST_CODE;
                a1.a_2.k(this.activity, "this$0");

                this.activity.finish();
                return;
            case 1:
                bindPhoneActivity = this.activity;
                i = BindPhoneActivity.REQUEST_CODE;
                a1.a_2.k(bindPhoneActivity, "this$0");

                BindPhoneBinding binding = bindPhoneActivity.binding;
                // The binding is set up when the activity is created; a null here throws through
                // b0 with the field name.
                if (binding == null) {
                    a1.a_2.b0("binding");
                    throw null;
                }
                trimmedPhone = p1.g_2.M0(binding.phoneInput.getText().toString());
                phoneNumber = trimmedPhone.toString();
                // An empty phone does nothing at all; a non-empty phone shorter than 10 characters
                // gets a message.
                if (!phoneNumber.isEmpty()) {
                    if (phoneNumber.length() < 10) {
                        bindPhoneActivity.showMessageDialog("请输入正确的手机号", null);
                    } else {
                        BindPhoneBinding binding2 = bindPhoneActivity.binding;
                        if (binding2 == null) {
                            a1.a_2.b0("binding");
                            throw null;
                        }
                        // The send button is disabled before the request to prevent repeat sends.
                        binding2.sendCodeButton.setEnabled(false);
                        a1.a_2.I(LifecycleOwnerKt.getLifecycleScope(bindPhoneActivity), null,
                                new BindPhoneSendCodeCoroutine(bindPhoneActivity, phoneNumber, null), 3);
                    }
                }
                return;
            default:
                bindPhoneActivity = this.activity;
                i = BindPhoneActivity.REQUEST_CODE;
                a1.a_2.k(bindPhoneActivity, "this$0");

                BindPhoneBinding binding3 = bindPhoneActivity.binding;
                if (binding3 == null) {
                    a1.a_2.b0("binding");
                    throw null;
                }
                trimmedPhone = p1.g_2.M0(binding3.phoneInput.getText().toString());
                String phoneVal = trimmedPhone.toString();

                BindPhoneBinding binding4 = bindPhoneActivity.binding;
                if (binding4 == null) {
                    a1.a_2.b0("binding");
                    throw null;
                }
                trimmedCode = p1.g_2.M0(binding4.codeInput.getText().toString());
                String codeVal = trimmedCode.toString();

                // Both phone and code must be non-empty; this branch has no length check and no
                // message.
                if (!phoneVal.isEmpty() && !codeVal.isEmpty()) {
                    BindPhoneBinding binding5 = bindPhoneActivity.binding;
                    if (binding5 == null) {
                        a1.a_2.b0("binding");
                        throw null;
                    }
                    // Submit is disabled before the coroutine starts, to prevent a double bind.
                    binding5.submitButton.setEnabled(false);
                    a1.a_2.I(LifecycleOwnerKt.getLifecycleScope(bindPhoneActivity), null,
                            new BindPhoneTask(bindPhoneActivity, phoneVal, codeVal, null), 3);
                }
                return;
        }
    }
}

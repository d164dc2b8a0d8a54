package com.selveto.app.ui;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.selveto.app.R;

/**
 * Click listener for the register screen; mode 0 closes it, 1 sends an email code, 2 sends a phone
 * code, and any other mode submits registration.
 */
public final class RegisterClickListener implements View.OnClickListener {

    public final int mode;
    public final RegisterActivity activity;

    public RegisterClickListener(RegisterActivity registerActivity, int i) {
        this.mode = i;
        this.activity = registerActivity;
    }

    @Override
    public final void onClick(View view) {
        CharSequence trimmedEmail;
        int i;

        switch (this.mode) {
            case 0:
                int i2 = RegisterActivity.REQUEST_CODE;
                a1.a_2.k(this.activity, "this$0");

                this.activity.finish();
                return;
            case 1:
                RegisterActivity registerActivity2 = this.activity;
                i = RegisterActivity.REQUEST_CODE;
                a1.a_2.k(registerActivity2, "this$0");

                // The email is trimmed before the pattern check, so stray spaces do not fail
                // validation.
                trimmedEmail = p1.g_2.M0(((EditText) registerActivity2.findViewById(R.id.etRegEmail)).getText().toString());
                String emailAddress = trimmedEmail.toString();

                if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                    RegisterActivity.showErrorDialog(registerActivity2, "邮箱格式错误");
                } else {
                    // The send button is disabled before the coroutine starts, which blocks
                    // repeated requests; the coroutine is given the button.
                    TextView sendEmailButton = (TextView) registerActivity2.findViewById(R.id.btnSendEmailCode);
                    sendEmailButton.setEnabled(false);
                    a1.a_2.I(LifecycleOwnerKt.getLifecycleScope(registerActivity2), null,
                            new SendEmailCodeCoroutine(registerActivity2, emailAddress, sendEmailButton, null), 3);
                }
                return;
            case 2:
                RegisterActivity registerActivity3 = this.activity;
                i = RegisterActivity.REQUEST_CODE;
                a1.a_2.k(registerActivity3, "this$0");

                trimmedEmail = p1.g_2.M0(((EditText) registerActivity3.findViewById(R.id.etRegPhone)).getText().toString());
                String phone = trimmedEmail.toString();

                // The phone is checked only for a minimum of 10 characters after trimming; the
                // content is not checked.
                if (phone.length() < 10) {
                    RegisterActivity.showErrorDialog(registerActivity3, "手机号格式错误");
                } else {
                    TextView sendPhoneButton = (TextView) registerActivity3.findViewById(R.id.btnSendPhoneCode);
                    sendPhoneButton.setEnabled(false);
                    a1.a_2.I(LifecycleOwnerKt.getLifecycleScope(registerActivity3), null,
                            new RegisterSendCodeTask(registerActivity3, phone, sendPhoneButton, null), 3);
                }
                return;
            default:
                RegisterActivity registerActivity4 = this.activity;
                i = RegisterActivity.REQUEST_CODE;
                a1.a_2.k(registerActivity4, "this$0");

                // Passwords are not trimmed, so spaces count as characters and must match exactly.
                String password = ((EditText) registerActivity4.findViewById(R.id.etRegPassword)).getText().toString();
                String password2 = ((EditText) registerActivity4.findViewById(R.id.etRegPassword2)).getText().toString();

                // Mismatch is checked before length, so two different short passwords report the
                // mismatch first.
                if (!a1.a_2.c(password, password2)) {
                    RegisterActivity.showErrorDialog(registerActivity4, "两次密码不一致");
                } else if (password.length() < 6) {
                    RegisterActivity.showErrorDialog(registerActivity4, "密码至少6位");
                } else {
                    TextView registerButton = (TextView) registerActivity4.findViewById(R.id.btnRegister);
                    ProgressBar progress = (ProgressBar) registerActivity4.findViewById(R.id.progressRegister);
                    // The button is disabled and progress shown before the request, to stop double
                    // registration.
                    registerButton.setEnabled(false);
                    progress.setVisibility(View.VISIBLE);
                    // Only the password is passed to the coroutine here; the other fields are read
                    // somewhere else.
                    a1.a_2.I(LifecycleOwnerKt.getLifecycleScope(registerActivity4), null,
                            new RegisterSubmitCoroutine(registerActivity4, password, registerButton, progress, null), 3);
                }
                return;
        }
    }
}

/*
 * Handles taps on the registration screen, with mode picking the action: 0 closes it, 1 sends an
 * email code, 2 sends a phone code, and any other value submits the registration. Each path looks
 * up its input views by id on every tap and shows an error dialog through the activity when a
 * check fails. Otherwise it disables the tapped button and starts its work in the activity's
 * lifecycle scope.
 */
package com.selveto.app.ui;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.selveto.app.R;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class RegisterClickListener implements View.OnClickListener {

    public final int mode;
    public final RegisterActivity activity;

    public RegisterClickListener(RegisterActivity registerActivity, int i) {
        this.mode = i;
        this.activity = registerActivity;
    }

    @Override
    public final void onClick(View view) {
        RegisterActivity registerActivity = this.activity;
        switch (this.mode) {
            case 0:
                registerActivity.finish();
                return;
            case 1:
                String emailAddress = StringsKt.trim(((EditText) registerActivity.findViewById(R.id.etRegEmail)).getText().toString()).toString();

                // Unlike the bind-phone screen, an empty field is not ignored here: a blank email
                // fails the pattern and shows the format error.
                if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                    RegisterActivity.showErrorDialog(registerActivity, "邮箱格式错误");
                } else {
                    TextView sendEmailButton = (TextView) registerActivity.findViewById(R.id.btnSendEmailCode);
                    sendEmailButton.setEnabled(false);
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(registerActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (s, c) -> new SendEmailCodeCoroutine(registerActivity, emailAddress, sendEmailButton).run(c));
                }
                return;
            case 2:
                String phone = StringsKt.trim(((EditText) registerActivity.findViewById(R.id.etRegPhone)).getText().toString()).toString();

                // The length test counts characters after trimming. A blank field (0) shows the
                // error, as does "123456789" (9), while a 10-character number passes.
                if (phone.length() < 10) {
                    RegisterActivity.showErrorDialog(registerActivity, "手机号格式错误");
                } else {
                    TextView sendPhoneButton = (TextView) registerActivity.findViewById(R.id.btnSendPhoneCode);
                    sendPhoneButton.setEnabled(false);
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(registerActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (s, c) -> RegisterSendCodeTaskKt.registerSendCodeTask(registerActivity, phone, sendPhoneButton, c));
                }
                return;
            default:
                // Passwords are read untrimmed, so spaces count both in the match and in the
                // length.
                String password = ((EditText) registerActivity.findViewById(R.id.etRegPassword)).getText().toString();
                String password2 = ((EditText) registerActivity.findViewById(R.id.etRegPassword2)).getText().toString();

                // Mismatch is checked before length: "abc12" typed twice reports the 6-character
                // minimum, while "abc123" and "abc124" report the mismatch.
                if (!Intrinsics.areEqual(password, password2)) {
                    RegisterActivity.showErrorDialog(registerActivity, "两次密码不一致");
                } else if (password.length() < 6) {
                    RegisterActivity.showErrorDialog(registerActivity, "密码至少6位");
                } else {
                    TextView registerButton = (TextView) registerActivity.findViewById(R.id.btnRegister);
                    ProgressBar progress = (ProgressBar) registerActivity.findViewById(R.id.progressRegister);
                    registerButton.setEnabled(false);
                    progress.setVisibility(View.VISIBLE);
                    // Of the form's values only the password is passed in; the button and progress
                    // bar go along so the launched work gets the views that were just disabled and
                    // shown.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(registerActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (s, c) -> new RegisterSubmitCoroutine(registerActivity, password, registerButton, progress).run(c));
                }
                return;
        }
    }
}

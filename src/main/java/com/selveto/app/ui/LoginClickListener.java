/*
 * Handles the send-code button on the login screen for either email or phone input, picked by the
 * type code. Both branches trim the input field's text and do nothing when it is empty. Type 0
 * checks the text against the platform email pattern, while any other type only requires at least
 * ten characters. A passing value disables the button and launches the matching send-code
 * coroutine on the activity's lifecycle scope, passing it the button. A failing value shows an
 * error message instead.
 */
package com.selveto.app.ui;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;


public final class LoginClickListener implements View.OnClickListener {
    /**
     * In the non-zero branch this field is read as the phone number input.
     */
    public final EditText emailInput;
    public final int type;
    public final LoginActivity activity;
    public final TextView button;

    public LoginClickListener(EditText editText, LoginActivity loginActivity, TextView textView, int i) {
        this.type = i;
        this.emailInput = editText;
        this.activity = loginActivity;
        this.button = textView;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity loginActivity = this.activity;
        switch (this.type) {
            case 0:
                String email = StringsKt.trim(this.emailInput.getText().toString()).toString();
                if (!(email.length() == 0)) {
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        this.button.setEnabled(false);
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(loginActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> LoginEmailSendCodeCoroutineKt.loginEmailSendCodeCoroutine(loginActivity, email, this.button, c));
                    } else {
                        loginActivity.showMessage("邮箱格式错误", null);
                    }
                }
                break;
            default:
                String phone = StringsKt.trim(this.emailInput.getText().toString()).toString();
                if (!(phone.length() == 0)) {
                    // Only the length is checked: "123456789" (nine characters) is rejected, while
                    // any ten characters pass, digits or not.
                    if (phone.length() < 10) {
                        loginActivity.showMessage("请输入正确的手机号", null);
                    } else {
                        this.button.setEnabled(false);
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(loginActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> LoginPhoneSendCodeCoroutineKt.loginPhoneSendCodeCoroutine(loginActivity, phone, this.button, c));
                    }
                }
                break;
        }
    }
}

/*
 * Submit-button listener shared by the bind-email and login forms, with the constructor chosen
 * fixing mode to 0 or 1. On a tap it trims both fields and ignores the tap if either is blank.
 * Otherwise it puts the button and progress bar into a loading state and starts the form's
 * coroutine in the activity's lifecycle scope, handing it the same button and progress bar so the
 * coroutine can update them. Only the login path checks the email's format first.
 */
package com.selveto.app.ui;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class FormSubmitListener implements View.OnClickListener {

    // 0: bind email form, 1: login form
    public final int mode;
    public final EditText emailInput;
    public final EditText passwordInput;
    public final TextView submitButton;
    public final ProgressBar progressBar;
    /**
     * Held as the common supertype; onClick casts it back to the concrete activity for the mode.
     * The cast holds because each constructor pairs one activity type with one mode.
     */
    public final AppCompatActivity activity;

    public FormSubmitListener(EditText emailInput, EditText passwordInput,
                              TextView submitButton,
                              ProgressBar progressBar,
                              BindEmailActivity activity) {
        this.mode = 0;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.submitButton = submitButton;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    public FormSubmitListener(EditText emailInput, EditText passwordInput,
                              LoginActivity activity,
                              TextView submitButton,
                              ProgressBar progressBar) {
        this.mode = 1;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.activity = activity;
        this.submitButton = submitButton;
        this.progressBar = progressBar;
    }

    @Override
    public final void onClick(View view) {
        CharSequence trimmedEmail;
        CharSequence trimmedPassword;
        String email;
        String password;

        if (this.mode == 0) {
            BindEmailActivity bindEmailActivity = (BindEmailActivity) this.activity;

            trimmedEmail = StringsKt.trim(this.emailInput.getText().toString());
            email = trimmedEmail.toString();
            // The password is trimmed as well, so any leading or trailing spaces the user types
            // are dropped before sending.
            trimmedPassword = StringsKt.trim(this.passwordInput.getText().toString());
            password = trimmedPassword.toString();

            if (email.length() != 0 && password.length() != 0) {
                this.submitButton.setEnabled(false);
                this.progressBar.setVisibility(View.VISIBLE);
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(bindEmailActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> BindEmailSubmitCoroutineKt.bindEmailSubmitCoroutine(bindEmailActivity, email, password, this.progressBar, this.submitButton, c));
            }
            return;
        }

        LoginActivity loginActivity = (LoginActivity) this.activity;

        trimmedEmail = StringsKt.trim(this.emailInput.getText().toString());
        email = trimmedEmail.toString();
        trimmedPassword = StringsKt.trim(this.passwordInput.getText().toString());
        password = trimmedPassword.toString();

        // Blank input returns quietly with no dialog, unlike a malformed email below.
        if (email.length() == 0 || password.length() == 0) {
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            loginActivity.showMessageDialog("请输入正确的邮箱", null);
        } else {
            // The activity's static helper sets the loading state here, whereas the bind-email
            // path above toggles the views directly.
            LoginActivity.setLoadingState(true, this.submitButton, this.progressBar);
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(loginActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (s, c) -> new LoginCoroutine(loginActivity, email, password, this.submitButton, this.progressBar).run(c));
        }
    }
}

/*
 * Validates the change-password form on click and, if it passes, starts the change-password task
 * in the activity's lifecycle coroutine scope. Checks run in a fixed order: all three fields are
 * non-empty, the new password matches the confirmation, and the new password is at least six
 * characters. The first failure shows its message through the activity and stops. Before the
 * launch, the submit button is disabled and the progress bar shown, and both are handed to the
 * task with the activity, account and new password.
 */
package com.selveto.app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;


/**
 * Submit handler for ChangePasswordActivity.
 * ChangePasswordActivity 提交按钮的点击回调（account, newPwd, confirm, submitBtn, progressBar 视图引用和外部类）
 */
public final class ChangePasswordClickListener implements View.OnClickListener {

    public final ChangePasswordActivity activity;

    public final EditText accountField;
    public final EditText newPasswordField;
    public final EditText confirmField;
    public final TextView submitButton;
    public final ProgressBar progressBar;

    public ChangePasswordClickListener(EditText accountField, EditText newPasswordField, EditText confirmField,
                                       ChangePasswordActivity activity, TextView submitButton,
                                       ProgressBar progressBar) {
        this.accountField = accountField;
        this.newPasswordField = newPasswordField;
        this.confirmField = confirmField;
        this.activity = activity;
        this.submitButton = submitButton;
        this.progressBar = progressBar;
    }

    @Override
    public final void onClick(View view) {
        ProgressBar progressBar = this.progressBar;
        ChangePasswordActivity activity = this.activity;
        String account = this.accountField.getText().toString();
        String newPassword = this.newPasswordField.getText().toString();
        String confirm = this.confirmField.getText().toString();
        String e;
        // The empty check is on the raw text, so input made only of whitespace counts as filled
        // in.
        if (account.length() != 0 && newPassword.length() != 0 && confirm.length() != 0) {
            // Intrinsics.areEqual is a null-tolerant equals; both strings here come from toString
            // and are non-null.
            if (!Intrinsics.areEqual(newPassword, confirm)) {
                e = "两次密码不一致";
                activity.showMessage(e, null);
                return;
            }

            // Length counts UTF-16 chars: "abc12" (5) is rejected and "abc123" (6) passes.
            if (newPassword.length() < 6) {
                e = "密码至少6位";
                activity.showMessage(e, null);
                return;
            }

            View button = this.submitButton;
            // Disabling before the launch stops a second tap from starting a parallel task.
            button.setEnabled(false);
            // The progress bar is optional.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The lifecycle scope cancels the task when the activity is destroyed. The
            // confirmation value is not passed on; only the account and new password reach the
            // task.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (s, c) -> ChangePasswordTaskKt.changePasswordTask(activity, account, newPassword, button, progressBar, c));
            return;
        }

        e = "请填写所有字段";
        activity.showMessage(e, null);
    }
}

/*
 * Runs a 60-second countdown for a verification-code button, ticking once a second. Each tick
 * shows the remaining whole seconds on the button, and the finish restores its label and enables
 * it again. Counting starts only when a caller invokes start().
 */
package com.selveto.app.ui;

import android.os.CountDownTimer;
import android.widget.TextView;

public final class VerifyCodeTimer extends CountDownTimer {

    public final int mode;
    public final TextView codeButton;

    public VerifyCodeTimer(TextView codeButton, int i) {
        super(60000L, 1000L);
        this.mode = i;
        this.codeButton = codeButton;
    }

    @Override
    public final void onFinish() {
        switch (this.mode) {
            case 0:
                this.codeButton.setText("发送验证码");
                this.codeButton.setEnabled(true);
                return;
            case 1:
                this.codeButton.setText("发送验证码");
                this.codeButton.setEnabled(true);
                return;
            default:
                // The default mode restores a different label from modes 0 and 1.
                this.codeButton.setText("获取验证码");
                this.codeButton.setEnabled(true);
                return;
        }
    }

    @Override
    public final void onTick(long j) {
        switch (this.mode) {
            case 0:
                // Integer division drops the fraction, so a tick with 4,300 ms left reads "4s".
                // Mode 0 also keeps the button disabled on every tick.
                this.codeButton.setText((j / 1000) + "s");
                this.codeButton.setEnabled(false);
                return;
            case 1:
                this.codeButton.setText((j / 1000) + "s");
                return;
            default:
                this.codeButton.setText((j / 1000) + "s");
                return;
        }
    }
}

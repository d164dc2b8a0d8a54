/*
 * Runs one of two countdowns, chosen by which constructor is used. The first counts down 60
 * seconds, one tick per second, writing the seconds left onto BindPhoneActivity's code button and
 * restoring the button when done. The second waits five seconds, then ends an ImageView's
 * animation and re-enables it. The mode field records which constructor ran and steers both
 * callbacks.
 */
package com.selveto.app.ui;

import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;


/**
 * Mode 0 counts down the verification-code button; mode 1 stops a spinning icon after five seconds.
 */
public final class BindPhoneCountDownTimer extends CountDownTimer {

    /**
     * Typed as KeyEvent.Callback because both an Activity and a View implement it; the callbacks
     * cast it back according to mode.
     */
    public final KeyEvent.Callback target;
    public final int mode;

    public BindPhoneCountDownTimer(BindPhoneActivity target) {
        // 60000 ms total with 1000 ms ticks; for example, 42300 ms left gives 42300 / 1000 = 42 by
        // truncating division, shown as 42s.
        super(60000L, 1000L);
        this.mode = 0;
        this.target = target;
    }

    public BindPhoneCountDownTimer(ImageView target) {
        // onTick does nothing in mode 1, so only onFinish matters here.
        super(5000L, 5000L);
        this.mode = 1;
        this.target = target;
    }

    @Override
    public void onFinish() {
        // Any mode other than 0 is treated as the ImageView case.
        if (this.mode != 0) {
            View view = (ImageView) this.target;
            view.clearAnimation();
            view.setEnabled(true);
        } else {
            BindPhoneActivity activity = (BindPhoneActivity) this.target;
            activity.getBinding().codeButton.setEnabled(true);
            activity.getBinding().codeButton.setText("获取验证码");
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (this.mode == 0) {
            ((BindPhoneActivity) this.target).getBinding().codeButton.setText(millisUntilFinished / 1000L + "s");
        }

    }
}

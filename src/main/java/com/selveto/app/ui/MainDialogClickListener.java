/*
 * Maps a MainActivity dialog button to one of three actions, chosen by the action code given at
 * construction; the which argument is ignored.
 */
package com.selveto.app.ui;

import android.content.DialogInterface;
import android.content.Intent;


/**
 * Dialog button handler for MainActivity.
 * MainActivity 中弹窗按钮的点击回调。
 */
public final class MainDialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public final int action; // 0 = open VIP page, 1 = switch to mode 2, other = switch account

    public MainDialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                Intent intent = new Intent(this.activity, VipActivity.class);
                // Launched through the activity's vipLauncher, so the VIP page's result is
                // delivered back to MainActivity.
                this.activity.vipLauncher.launch(intent);
                return;
            }
            case 1: {
                // The mode is saved before it is applied, both with the value 2.
                this.activity.saveMode(2);
                this.activity.applyMode(2);
                return;
            }
            default: {
                Intent intent = new Intent(this.activity, LoginActivity.class);
                // The from_switch extra set to true marks this login as an account switch for the
                // receiving activity.
                intent.putExtra("from_switch", true);
                this.activity.startActivity(intent);
            }
        }
    }
}

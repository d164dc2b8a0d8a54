/*
 * Routes a VipActivity view click by action code: 0 closes the activity, and any other value, 1
 * included, opens the payment dialog.
 */
package com.selveto.app.ui;

import android.view.View;


/**
 * View click handler for VipActivity.
 * VipActivity 中视图点击的回调。
 */
public final class VipClickListener implements View.OnClickListener {

    public final VipActivity activity;

    public final int action; // 0 = finish, other = show payment dialog

    public VipClickListener(VipActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                this.activity.finish();
                return;
            }
            case 1: {
                this.activity.showPaymentDialog();
                return;
            }
            default: {
                // Same call as case 1, so codes 2 and above behave like 1.
                this.activity.showPaymentDialog();
            }
        }
    }
}

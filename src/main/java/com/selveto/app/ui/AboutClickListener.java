/*
 * One click listener serves every control on the about screen, and the type code picks the action:
 * 0 closes the activity, 1 and 2 open the rating and privacy pages, and any other value opens the
 * terms page, each in a web dialog that the activity builds.
 */
package com.selveto.app.ui;

import android.view.View;


public final class AboutClickListener implements View.OnClickListener {
    public final int type;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity aboutActivity, int i) {
        this.type = i;
        this.activity = aboutActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.type;
        AboutActivity aboutActivity = this.activity;
        switch (i) {
            case 0:
                aboutActivity.finish();
                break;
            case 1:
                aboutActivity.showWebDialog(aboutActivity.rateUrl, "为我们打分");
                break;
            case 2:
                aboutActivity.showWebDialog(aboutActivity.privacyUrl, "隐私协议");
                break;
            default:
                aboutActivity.showWebDialog(aboutActivity.termsUrl, "服务条款");
                break;
        }
    }
}

/*
 * Runnable that runs one deferred action on the main activity, chosen by mode: 0 shows the trial
 * tip dialog, and any other value refreshes the account view.
 */
package com.selveto.app.ui;

import android.view.View;

public final class MainDelayedTask implements Runnable {

    public final int mode;
    public final MainActivity activity;

    public MainDelayedTask(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                mainActivity.showTrialTipDialog();
                return;
            default:
                View settingsView = mainActivity.settingsView;
                // The settings view can be null, in which case the refresh is skipped instead of
                // failing.
                if (settingsView != null) {
                    mainActivity.refreshAccountView(settingsView);
                }
                return;
        }
    }
}

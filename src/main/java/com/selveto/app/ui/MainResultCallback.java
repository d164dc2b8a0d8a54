/*
 * Result callback for the main activity's launchers, with mode selecting how a returning screen's
 * result is handled. Modes 0, 1 and 3 refetch data through the view model, each tagging the
 * request with a different MainActivityAction. Mode 2 refreshes the account view, and any other
 * mode decides whether to start the VPN service.
 */
package com.selveto.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class MainResultCallback implements ActivityResultCallback {

    public final int mode;
    public final MainActivity activity;

    public MainResultCallback(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        ActivityResult result = (ActivityResult) obj;
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                // Modes 0 and 1 refetch whatever the result code is, so even a cancelled screen
                // triggers a reload.
                mainActivity.getViewModel().fetchData(new MainActivityAction(mainActivity, 0));
                return;
            case 1:
                mainActivity.getViewModel().fetchData(new MainActivityAction(mainActivity, 1));
                return;
            case 2:
                // Skipped when the settings view is null.
                View settingsView = mainActivity.settingsView;
                if (settingsView != null) {
                    mainActivity.refreshAccountView(settingsView);
                }
                return;
            case 3:
                // A cancelled screen triggers no refetch.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    mainActivity.getViewModel().fetchData(new MainActivityAction(mainActivity, 4));
                }
                return;
            default:
                // The service starts only after the user grants permission; otherwise a short
                // toast is shown.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    mainActivity.startVpnService();
                } else {
                    Toast.makeText(mainActivity, "VPN permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }
}

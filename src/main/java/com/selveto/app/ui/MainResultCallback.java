package com.selveto.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * One activity-result callback for MainActivity; mode picks what to refresh once a launched screen
 * returns.
 */
public final class MainResultCallback implements ActivityResultCallback {

    public final int mode;
    public final MainActivity activity;

    public MainResultCallback(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        // Modes 0 and 1 refetch data whatever the result code was; mode 2 only redraws the account
        // view.
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;

                MainViewModel vm = mainActivity.getViewModel();
                vm.fetchData(new MainActivityAction(mainActivity, 0));
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;

                MainViewModel vm2 = mainActivity2.getViewModel();
                vm2.fetchData(new MainActivityAction(mainActivity2, 1));
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;

                View settingsView = mainActivity3.settingsView;
                // The settings view may not have been created yet, in which case there is nothing
                // to redraw.
                if (settingsView != null) {
                    mainActivity3.refreshAccountView(settingsView);
                }
                return;
            case 3:
                ActivityResult activityResult4 = (ActivityResult) obj;
                MainActivity mainActivity4 = this.activity;

                int resultCode = activityResult4.getResultCode();
                // A cancelled screen triggers no refetch.
                if (resultCode == Activity.RESULT_OK) {
                    MainViewModel vm3 = mainActivity4.getViewModel();
                    vm3.fetchData(new MainActivityAction(mainActivity4, 4));
                }
                return;
            // Any other mode handles the result of the VPN permission request.
            default:
                ActivityResult activityResult5 = (ActivityResult) obj;
                MainActivity mainActivity5 = this.activity;

                int resultCode2 = activityResult5.getResultCode();
                // The service starts only after the user grants permission; otherwise a short
                // toast is shown.
                if (resultCode2 == Activity.RESULT_OK) {
                    mainActivity5.startVpnService();
                } else {
                    Toast.makeText(mainActivity5, "VPN permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }
}

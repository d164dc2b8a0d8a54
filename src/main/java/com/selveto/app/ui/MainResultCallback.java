package com.selveto.app.ui;

import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import kotlin.jvm.internal.Intrinsics;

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
                ActivityResult activityResult = (ActivityResult) obj;
                int i = MainActivity.INITIAL_STATE;
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(activityResult, "it");

                MainViewModel vm = mainActivity.getViewModel();
                vm.fetchData(new MainActivityAction(mainActivity, 0));
                return;
            case 1:
                ActivityResult activityResult2 = (ActivityResult) obj;
                int i2 = MainActivity.INITIAL_STATE;
                MainActivity mainActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                Intrinsics.checkNotNullParameter(activityResult2, "it");

                MainViewModel vm2 = mainActivity2.getViewModel();
                vm2.fetchData(new MainActivityAction(mainActivity2, 1));
                return;
            case 2:
                ActivityResult activityResult3 = (ActivityResult) obj;
                int i3 = MainActivity.INITIAL_STATE;
                MainActivity mainActivity3 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity3, "this$0");
                Intrinsics.checkNotNullParameter(activityResult3, "it");

                View settingsView = mainActivity3.settingsView;
                // The settings view may not have been created yet, in which case there is nothing
                // to redraw.
                if (settingsView != null) {
                    mainActivity3.refreshAccountView(settingsView);
                }
                return;
            case 3:
                ActivityResult activityResult4 = (ActivityResult) obj;
                int i4 = MainActivity.INITIAL_STATE;
                MainActivity mainActivity4 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity4, "this$0");
                Intrinsics.checkNotNullParameter(activityResult4, "result");

                int resultCode = activityResult4.getResultCode();
                // -1 is Activity.RESULT_OK; a cancelled screen triggers no refetch.
                if (resultCode == -1) {
                    MainViewModel vm3 = mainActivity4.getViewModel();
                    vm3.fetchData(new MainActivityAction(mainActivity4, 4));
                }
                return;
            // Any other mode handles the result of the VPN permission request.
            default:
                ActivityResult activityResult5 = (ActivityResult) obj;
                int i5 = MainActivity.INITIAL_STATE;
                MainActivity mainActivity5 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity5, "this$0");
                Intrinsics.checkNotNullParameter(activityResult5, "result");

                int resultCode2 = activityResult5.getResultCode();
                // The service starts only after the user grants permission; otherwise a short
                // toast is shown (duration 0 is LENGTH_SHORT).
                if (resultCode2 == -1) {
                    mainActivity5.startVpnService();
                } else {
                    Toast.makeText(mainActivity5, "VPN permission denied", 0).show();
                }
                return;
        }
    }
}

/*
 * Single click listener for the main screen's tabs, menu entries and connect button, with mode
 * picking the action. Tab modes switch and highlight the tab, and the info screens open with
 * startActivity. The bind-email, device and VIP screens go through the activity's result
 * launchers, so their outcome returns to the callbacks those launchers were registered with. Other
 * modes open an account-switch confirmation or flip the VPN connection based on the view model's
 * current state.
 */
package com.selveto.app.ui;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import com.selveto.app.api.ConnectionState;


public final class MainMenuClickListener implements View.OnClickListener {

    public final int mode;

    public final MainActivity activity;

    public MainMenuClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity;
        MainDialogClickListener listener;
        AlertDialog.Builder builder;

        switch (this.mode) {
            case 0:
                mainActivity = this.activity;

                // selectTab and highlightTab are called together with the same index so the shown
                // page and the tab highlight stay in step.
                mainActivity.selectTab(0);
                mainActivity.highlightTab(0);
                return;
            case 1:
                mainActivity = this.activity;
                mainActivity.selectTab(1);
                mainActivity.highlightTab(1);
                // Opening the account tab also refreshes its contents when the settings view
                // exists.
                View settingsView = mainActivity.settingsView;
                if (settingsView != null) {
                    mainActivity.refreshAccountView(settingsView);
                }
                return;
            case 2:
                mainActivity = this.activity;
                mainActivity.selectTab(2);
                mainActivity.highlightTab(2);
                return;
            case 3:
                mainActivity = this.activity;
                Intent aboutIntent = new Intent(mainActivity, AboutActivity.class);
                mainActivity.startActivity(aboutIntent);
                return;
            case 4:
                mainActivity = this.activity;
                Intent helpIntent = new Intent(mainActivity, HelpActivity.class);
                mainActivity.startActivity(helpIntent);
                return;
            case 5:
                mainActivity = this.activity;
                Intent bindEmailIntent = new Intent(mainActivity, BindEmailActivity.class);
                // Uses a launcher rather than startActivity, so the activity is notified when this
                // screen returns.
                mainActivity.bindLauncher.launch(bindEmailIntent);
                return;
            case 6:
                mainActivity = this.activity;
                Intent deviceIntent = new Intent(mainActivity, DeviceManagerActivity.class);
                mainActivity.renewLauncher.launch(deviceIntent);
                return;
            case 7:
                mainActivity = this.activity;
                Intent vipIntent = new Intent(mainActivity, VipActivity.class);
                mainActivity.vipLauncher.launch(vipIntent);
                return;
            case 8:
                mainActivity = this.activity;

                listener = new MainDialogClickListener(mainActivity, 2);
                // Only the positive button has a listener; the negative button passes null, so it
                // just closes the dialog.
                builder = new AlertDialog.Builder(mainActivity)
                        .setTitle("切换账号")
                        .setMessage("是否切换账号？")
                        .setPositiveButton("切换", listener)
                        .setNegativeButton("稍后", null);
                DialogHelper.show(builder);
                return;
            case 9:
                mainActivity = this.activity;
                MainViewModel viewModel = mainActivity.getViewModel();
                ConnectionState state = viewModel.vpnStateState.getValue();
                // Connected or still connecting means the tap disconnects. Every other state,
                // including a null value before any state is set, goes to toggleConnection.
                if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
                    viewModel.disconnect(mainActivity);
                } else {
                    mainActivity.toggleConnection();
                }
                return;
            case 10:
                mainActivity = this.activity;
                // Same tab switch as mode 1, but without refreshing the account view.
                mainActivity.selectTab(1);
                mainActivity.highlightTab(1);
                return;
            case 11:
                mainActivity = this.activity;
                Intent helpIntent2 = new Intent(mainActivity, HelpActivity.class);
                mainActivity.startActivity(helpIntent2);
                return;
            // Mode 12 and any unlisted value open the VIP screen through its launcher, like mode
            // 7.
            default:
                mainActivity = this.activity;
                Intent vipIntent2 = new Intent(mainActivity, VipActivity.class);
                mainActivity.vipLauncher.launch(vipIntent2);
                return;
        }
    }
}

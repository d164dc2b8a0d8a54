package com.selveto.app.ui;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import com.selveto.app.api.ConnectionState;
import kotlin.jvm.internal.Intrinsics;


/**
 * Click listener for MainActivity's menu and tab buttons; mode picks the action, and several
 * values repeat the same action.
 */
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
                int initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");


                // Tab selection and highlight are set together so that content and indicator stay
                // in step.
                mainActivity.selectTab(0);
                mainActivity.highlightTab(0);
                return;
            case 1:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");


                mainActivity.selectTab(1);
                mainActivity.highlightTab(1);
                // Switching to tab 1 also redraws the account view if it exists; mode 10 switches
                // to the same tab but does not redraw.
                View settingsView = mainActivity.settingsView;
                if (settingsView != null) {
                    mainActivity.refreshAccountView(settingsView);
                }
                return;
            case 2:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");


                mainActivity.selectTab(2);
                mainActivity.highlightTab(2);
                return;
            case 3:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");


                Intent aboutIntent = new Intent(mainActivity, AboutActivity.class);
                mainActivity.startActivity(aboutIntent);
                return;
            case 4:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");


                Intent helpIntent = new Intent(mainActivity, HelpActivity.class);
                mainActivity.startActivity(helpIntent);
                return;
            case 5:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");


                Intent bindEmailIntent = new Intent(mainActivity, BindEmailActivity.class);
                // These screens open through result launchers, so MainActivity can react when they
                // return.
                mainActivity.bindLauncher.launch(bindEmailIntent);
                return;
            case 6:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");


                Intent deviceIntent = new Intent(mainActivity, DeviceManagerActivity.class);
                mainActivity.renewLauncher.launch(deviceIntent);
                return;
            case 7:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");


                Intent vipIntent = new Intent(mainActivity, VipActivity.class);
                mainActivity.vipLauncher.launch(vipIntent);
                return;
            case 8:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");


                // Mode 2 of the dialog listener runs the switch; "稍后" has no listener, so it only
                // closes the dialog.
                listener = new MainDialogClickListener(mainActivity, 2);
                builder = new AlertDialog.Builder(mainActivity)
                        .setTitle("切换账号")
                        .setMessage("是否切换账号？")
                        .setPositiveButton("切换", listener)
                        .setNegativeButton("稍后", null);
                Intrinsics.checkNotNullExpressionValue(builder, "setNegativeButton(...)");
                E0Dialog.show(builder);
                return;
            case 9:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");

                MainViewModel viewModel = mainActivity.getViewModel();
                ConnectionState state = (ConnectionState) viewModel.vpnStateState.getValue();
                // Either CONNECTED or CONNECTING counts as active, so a tap during connection
                // setup cancels it; any other state, including null, goes to toggleConnection.
                if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
                    MainViewModel vm = mainActivity.getViewModel();
                    vm.getClass();
                    vm.disconnect(mainActivity);
                } else {
                    mainActivity.toggleConnection();
                }
                return;
            case 10:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");

                mainActivity.selectTab(1);
                mainActivity.highlightTab(1);
                return;
            case 11:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");

                Intent helpIntent2 = new Intent(mainActivity, HelpActivity.class);
                mainActivity.startActivity(helpIntent2);
                return;
            default:
                initialState = MainActivity.INITIAL_STATE;
                mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");

                // Default has the same effect as mode 7.
                Intent vipIntent2 = new Intent(mainActivity, VipActivity.class);
                mainActivity.vipLauncher.launch(vipIntent2);
                return;
        }
    }
}

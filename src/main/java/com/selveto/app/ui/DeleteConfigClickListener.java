package com.selveto.app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

import sms.SmsSettings;
import config.ConfigItem;
import kotlin.jvm.internal.Intrinsics;

/**
 * Confirmation handler that deletes one saved config and then refreshes the selected config.
 */
public final class DeleteConfigClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final ConfigItem config;

    public DeleteConfigClickListener(MainActivity activity, ConfigItem config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        ConfigItem config = this.config;
        Intrinsics.checkNotNullParameter(config, "$config");
        int initialState = MainActivity.INITIAL_STATE;
        MainViewModel vm = activity.getViewModel();
        vm.getClass();
        SmsSettings store = vm.configStore;
        store.getClass();
        store.removeConfig(config.id);
        // Reloads after the write, because the deleted config may have been the selected one.
        vm.loadSelectedConfig();
    }
}

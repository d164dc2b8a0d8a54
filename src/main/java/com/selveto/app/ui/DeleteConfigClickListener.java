/*
 * Handles a dialog confirm by deleting the bound config from the main view model's config store
 * and then reloading the selected config; the dialog button index is ignored.
 */
package com.selveto.app.ui;

import android.content.DialogInterface;

import config.ConfigItem;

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
        ConfigItem config = this.config;
        MainViewModel vm = activity.getViewModel();
        vm.configStore.removeConfig(config.id);
        // Runs after the removal, so the reload sees the store without the deleted entry.
        vm.loadSelectedConfig();
    }
}

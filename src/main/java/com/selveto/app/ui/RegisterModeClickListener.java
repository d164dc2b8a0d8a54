/*
 * Switches RegisterActivity between its two tabs: it sets the activity's tabIndex, then passes
 * both tabs and both panels to RegisterActivity.updateModeViews to refresh them. Each listener
 * carries the full set of views, so one instance is built per tab with a different mode.
 */
package com.selveto.app.ui;

import android.view.View;
import android.widget.TextView;


public final class RegisterModeClickListener implements View.OnClickListener {

    public final RegisterActivity activity;

    public final TextView tabOne;
    public final TextView tabTwo;
    public final View panelOne;
    public final View panelTwo;
    public final int mode;

    public RegisterModeClickListener(RegisterActivity activity, TextView tabOne, TextView tabTwo, View panelOne, View panelTwo,
                                     int mode) {
        this.mode = mode;
        this.activity = activity;
        this.tabOne = tabOne;
        this.tabTwo = tabTwo;
        this.panelOne = panelOne;
        this.panelTwo = panelTwo;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 selects tab 0; any other mode selects tab 1.
        switch (this.mode) {
            case 0: {
                this.activity.tabIndex = 0;
                // updateModeViews gets no mode argument, so tabIndex is written first, for it to
                // read from the activity.
                RegisterActivity.updateModeViews(this.tabOne, this.activity, this.tabTwo, this.panelOne, this.panelTwo);
                return;
            }

            default: {
                this.activity.tabIndex = 1;
                RegisterActivity.updateModeViews(this.tabOne, this.activity, this.tabTwo, this.panelOne, this.panelTwo);
            }
        }
    }
}

/*
 * Runnable that writes two precomputed speed values into two text views through
 * MainActivity.formatSpeed. It carries both the values and the views, so the formatting and
 * setText happen wherever the runnable is run.
 */
package com.selveto.app.ui;

import android.widget.TextView;

public final class TrafficTextUpdater implements Runnable {

    public final TextView firstView;
    public final MainActivity activity;
    public final long firstValue;
    public final TextView secondView;
    public final long secondValue;

    public TrafficTextUpdater(TextView firstView, MainActivity activity,
                              long firstValue, TextView secondView, long secondValue) {
        this.firstView = firstView;
        this.activity = activity;
        this.firstValue = firstValue;
        this.secondView = secondView;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        TextView upView = this.firstView;
        MainActivity activity = this.activity;
        // A null view skips only its own update; the other view is still updated.
        if (upView != null) {
            upView.setText(MainActivity.formatSpeed(activity, this.firstValue));
        }
        if (this.secondView != null) {
            this.secondView.setText(MainActivity.formatSpeed(activity, this.secondValue));
        }
    }
}

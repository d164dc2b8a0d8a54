/*
 * Debug click handler for TestClickActivity. Action 0 reads the decor view's root window insets,
 * takes the status bar top and the navigation bar bottom, and adds the decor view's padding and
 * size. It shows the result both as a long toast and in the log. Any other action opens
 * MainActivity.
 */
package com.selveto.app.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;


public final class TestClickListener implements View.OnClickListener {

    public final TestClickActivity activity;
    public final int action; // 0 = show window insets, other = go to main

    public TestClickListener(TestClickActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                TestClickActivity testActivity = this.activity;
                View decorView = testActivity.getWindow().getDecorView();
                // Root insets can be null, for example while the decor view is not attached, so
                // each inset read below is guarded.
                WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(decorView);

                Insets navInsets = null;
                Insets statusInsets = null;

                if (insetsCompat != null) {
                    navInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars());
                }

                if (insetsCompat != null) {
                    statusInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
                }

                // Boxed Integers let a missing inset stay null; StringBuilder.append then prints
                // "null" rather than 0, giving text such as "top=nullpx".
                Integer statusTop = null;
                Integer navBottom = null;
                if (statusInsets != null) {
                    statusTop = statusInsets.top;
                }
                if (navInsets != null) {
                    navBottom = navInsets.bottom;
                }

                // Padding and size come straight from the decor view and need no null checks;
                // before layout, width and height read 0.
                int decorTop = decorView.getPaddingTop();
                int decorBottom = decorView.getPaddingBottom();
                int decorLeft = decorView.getPaddingLeft();
                int decorRight = decorView.getPaddingRight();
                int width = decorView.getWidth();
                int height = decorView.getHeight();
                // For a 63px status bar and a 48px navigation bar on a 1080×2400 view with zero
                // padding, the text reads top=63px, bottom=48px, padding top=0 bottom=0 left=0
                // right=0, and size 1080×2400.
                StringBuilder sb = new StringBuilder();
                sb.append("状态栏: top=");
                sb.append(statusTop);
                sb.append("px\n导航栏: bottom=");
                sb.append(navBottom);
                sb.append("px\ndecorView padding:\n  top=");
                sb.append(decorTop);
                sb.append(" bottom=");
                sb.append(decorBottom);
                sb.append("\n  left=");
                sb.append(decorLeft);
                sb.append(" right=");
                sb.append(decorRight);
                sb.append("\ndecorView size: ");
                sb.append(width);
                sb.append("×");
                sb.append(height);
                String msg = sb.toString();
                // The same text is also logged at error level so it can be found under the
                // WindowTest tag.
                Toast.makeText(testActivity, msg, Toast.LENGTH_LONG).show();
                Log.e("WindowTest", msg);
                break;
            }
            default: {
                TestClickActivity activity = this.activity;
                // Starts MainActivity without finishing this activity, so pressing back returns
                // here.
                activity.startActivity(new Intent(activity, MainActivity.class));
                break;
            }
        }
    }
}

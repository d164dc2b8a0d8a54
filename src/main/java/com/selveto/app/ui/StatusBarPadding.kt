package com.selveto.app.ui

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps a screen's top bar clear of the status bar: the bar's top padding grows by the status-bar
 * inset that the window hands to it (none while the window itself stays below the status bar).
 */
fun padBelowStatusBar(activity: Activity, @IdRes barId: Int) {
    val bar = activity.findViewById<View>(barId)
    // The original padding is captured once, so applying the insets again does not stack them.
    val top = bar.paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(bar) { v, insets ->
        v.setPadding(v.paddingLeft, top + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, v.paddingRight, v.paddingBottom)
        // The insets are returned unconsumed, so children still receive them.
        insets
    }
}

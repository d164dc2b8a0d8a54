/*
 * Wraps one of several MainActivity actions in a no-argument function chosen by index. The actions
 * refresh the account view, post MainDelayedTask 1 to the UI thread, or handle back navigation
 * between tabs.
 */
package com.selveto.app.ui

// Constructor params = captured-value fields.
class MainActivityAction(
    private val activity: MainActivity,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        when (index) {
            0 -> {
                // Indexes 0 and 1 do the same thing, and both skip the refresh when settingsView
                // is null.
                activity.settingsView?.let { activity.refreshAccountView(it) }
            }
            1 -> {
                activity.settingsView?.let { activity.refreshAccountView(it) }
            }
            2 -> {
                activity.runOnUiThread(MainDelayedTask(activity, 1))
            }
            3 -> {
                // Go back to the first tab, or close when already there
                if (activity.currentTab != 0) {
                    activity.selectTab(0)
                    activity.highlightTab(0)
                } else {
                    activity.finish()
                }
            }
            else -> {
                // Any index other than 0 to 3, negative ones included, refreshes the account view
                // and then returns to tab 0.
                activity.settingsView?.let { activity.refreshAccountView(it) }
                activity.selectTab(0)
                activity.highlightTab(0)
            }
        }
    }
}

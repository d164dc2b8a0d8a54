/*
 * A function object that passes a Boolean result to the activity's navigateToMain; the callback
 * code picks a branch, and both branches make the same call.
 */
package com.selveto.app.ui

class LoginResultCallback(
    private val activity: LoginActivity,
    private val callback: Int
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        when (callback) {
            0 -> {
                activity.navigateToMain(it)
            }
            else -> {
                activity.navigateToMain(it)
            }
        }
    }
}

/*
 * Wraps access to a ComponentActivity's ViewModelStore in a function value keyed by an index.
 */
package com.selveto.app.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity,
    private val index: Int
) : () -> ViewModelStore {
    /**
     * Every index, including ones outside 0 to 5, returns the same activity viewModelStore.
     */
    override fun invoke(): ViewModelStore = when (index) {
        0 -> activity.viewModelStore
        1 -> activity.viewModelStore
        2 -> activity.viewModelStore
        3 -> activity.viewModelStore
        4 -> activity.viewModelStore
        5 -> activity.viewModelStore
        else -> activity.viewModelStore
    }
}

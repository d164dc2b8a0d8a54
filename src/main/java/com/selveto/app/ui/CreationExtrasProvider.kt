/*
 * Supplies a ComponentActivity's default ViewModel creation extras as a function value, for places
 * that take a lazily evaluated extras provider.
 */
package com.selveto.app.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(
    private val activity: ComponentActivity,
    private val index: Int
) : () -> CreationExtras {
    /**
     * Each index, 0 to 5 and any other, yields the same defaultViewModelCreationExtras, so the
     * index does not change the result.
     */
    override fun invoke(): CreationExtras = when (index) {
        0 -> activity.defaultViewModelCreationExtras
        1 -> activity.defaultViewModelCreationExtras
        2 -> activity.defaultViewModelCreationExtras
        3 -> activity.defaultViewModelCreationExtras
        4 -> activity.defaultViewModelCreationExtras
        5 -> activity.defaultViewModelCreationExtras
        else -> activity.defaultViewModelCreationExtras
    }
}

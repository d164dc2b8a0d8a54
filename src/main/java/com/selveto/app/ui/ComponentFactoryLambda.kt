/*
 * Zero-argument function returning the given activity's defaultViewModelProviderFactory, read at
 * each call rather than cached.
 */
package com.selveto.app.ui

import androidx.lifecycle.ViewModelProvider

class ComponentFactoryLambda(private val activity: androidx.activity.ComponentActivity) : kotlin.jvm.functions.Function0<ViewModelProvider.Factory> {
    override fun invoke() = activity.defaultViewModelProviderFactory
}

/*
 * Supplies the activity's default ViewModel factory as a no-argument function, so it can be passed
 * where a factory-producing lambda is expected.
 */
package com.selveto.app.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * ViewModel 工厂提供者类
 */
class ViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }

}

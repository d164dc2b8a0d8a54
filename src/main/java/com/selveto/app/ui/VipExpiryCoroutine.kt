/*
 * Waits delayMs, then posts true to vipStatus, which is safe from any thread.
 */
package com.selveto.app.ui

internal suspend fun vipExpiryCoroutine(delayMs: Long, viewModel: MainViewModel) {
    kotlinx.coroutines.delay(delayMs)
    android.util.Log.d("VipCountdown", "VIP 已到期，触发重拉 users/me")
    viewModel.vipStatus.postValue(true)
}

/*
 * Asks the repository to lift the device restriction, then passes the integer first element of the
 * returned pair to OfflineDeviceCoroutine on the main dispatcher.
 */
package com.selveto.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 解除设备限制协程。
 * 调用 apiRepository.liftDevice 并在主线程回调 OfflineDeviceCoroutine.invoke()。
 */
internal class LiftDeviceJob(
    private val activity: DeviceManagerActivity,
    private val deviceId: String
) {
    suspend fun run() {
        val apiRepository = activity.apiRepository
        val liftResult = apiRepository.liftDevice(deviceId)
        // The cast throws if first is not an Int, and nothing here catches it.
        val result: Int = liftResult.first as Int
        withContext(Dispatchers.Main) {
            OfflineDeviceCoroutine(result, activity, null).invoke(this, null)
        }
    }
}

/*
 * Refreshes the user info through the activity's apiRepository, then runs
 * DeviceManagerSyncCoroutine on the main dispatcher.
 */
package com.selveto.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 先刷新用户信息，再切回主线程继续处理
suspend fun DeviceManagerLoader(function: DeviceManagerActivity) {
    function.apiRepository.getUserInfo()
    withContext(Dispatchers.Main) {
        DeviceManagerSyncCoroutine(function, null).invoke(this, null)
    }
}

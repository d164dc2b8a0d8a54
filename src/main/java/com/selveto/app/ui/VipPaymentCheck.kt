/*
 * Queries the pending payment order and only on a Success result refreshes user info, then sets
 * RESULT_OK and finishes the activity if it is still alive. Every exception is swallowed.
 */
package com.selveto.app.ui

import android.app.Activity
import com.selveto.app.api.ApiResult

class VipPaymentCheck(private val activity: VipActivity) {
  suspend fun check() {
    val r = try {
      activity.mainViewModel.repository.queryPayOrder(activity.pendingTradeNo)
    } catch (e: Exception) {
      return
    }

    if (r !is ApiResult.Success) return

    try { activity.mainViewModel.repository.getUserInfo() } catch (e: Exception) { }

    try {
      if (!activity.isFinishing && !activity.isDestroyed) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
      }
    } catch (e: Exception) { }
  }
}

/*
 * Requests the VIP claim through the view model's repository and logs the outcome, so any
 * exception stays inside this job.
 */
package com.selveto.app.ui

/**
 * 登录成功后自动领取赠送 VIP 协程。
 * 调用 apiRepository.claimVip()，结果不做处理，仅记录日志。
 */
internal class ClaimVipJob(
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        try {
            viewModel.apiRepository.claimVip()
            android.util.Log.d("MainViewModel", "claimVip done")
        } catch (e: Exception) {
            android.util.Log.e("MainViewModel", "claimVip error", e)
        }
    }
}

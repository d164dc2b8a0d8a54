/*
 * Logs in as a guest through the activity's view model, then either refreshes configs and
 * navigates to the main screen, or hides the progress bar and shows a network-failure dialog.
 */
package com.selveto.app.ui

import android.view.View
import android.widget.ProgressBar
import com.selveto.app.api.ApiResult

class GuestLoginTask(
    private val activity: LoginActivity,
    private val progressBar: ProgressBar
) {
    // 游客登录
    suspend fun loginAsGuest() {
        val guestResult = activity.viewModel.apiRepository.guestLogin()
        
        if (guestResult is ApiResult.Success) {
            // 游客登录成功后刷新配置
            activity.viewModel.refreshConfigs { 
                // navigateToMain receives whatever flag refreshConfigs passes to this callback.
                activity.navigateToMain(it )
            }
        } else {
            // Any result that is not Success ends up here, whatever its error code.
            progressBar.visibility = View.GONE
            activity.showMessageDialog("网络连接失败，请检查网络后重试", null)
        }
    }

}

/*
 * A single-method callback that receives an ApiResult carrying UserInfoData.
 */
package com.selveto.app.ui

import com.selveto.app.api.ApiResult
import com.selveto.app.api.UserInfoData

/** requestUserInfo 的结果回调 */
fun interface UserInfoCallback {
    fun onResult(result: ApiResult<UserInfoData>)
}

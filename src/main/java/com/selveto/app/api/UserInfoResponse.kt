/*
 * Wraps optional user data with a message and a numeric status code.
 */
package com.selveto.app.api

data class UserInfoResponse(
    val data: UserInfoData? = null,
    val msg: String = "",
    val code: Int = -1
) {
    /**
     * Only status 200 counts as success, so the default -1 never does.
     */
    val isSuccess: Boolean get() = code == 200
}

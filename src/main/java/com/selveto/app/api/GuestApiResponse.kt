package com.selveto.app.api

/**
 * 接口响应：
 *   - code = 200 表示成功
 *   - msg 为提示信息
 */
data class GuestApiResponse(
    val code: Int = -1,
    val msg: String = ""
) {
    /**
     * Only code 200 counts as success; the default of -1 therefore reads as failure.
     */
    val isSuccess: Boolean get() = code == 200
}

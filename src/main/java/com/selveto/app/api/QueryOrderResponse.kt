/*
 * Order query reply; success needs code 200, so the default of -1 fails.
 */
package com.selveto.app.api

/** 查询订单响应 */
data class QueryOrderResponse(
    val code: Int = -1,
    val msg: String = "",
    val status: String = "",
) {
    val isSuccess: Boolean get() = code == 200
}

/*
 * Reply to creating a payment, with getters that read the nested PayData links directly.
 */
package com.selveto.app.api

/** 创建支付响应 */
data class PayResponse(
    val code: Int = -1,
    val msg: String = "",
    val status: String = "",
    val data: PayData = PayData(),
) {
    val payurl: String get() = data.payurl
    val qrcode: String get() = data.qrcode
    val urlscheme: String get() = data.urlscheme
    /**
     * Only code 200 counts as success; status and msg are not checked.
     */
    val isSuccess: Boolean get() = code == 200
}

/*
 * Every field has a default, so an order result can be built with no arguments.
 */
package com.selveto.app.api

data class CreateOrderData(
    val orderId: String = "",
    val payUrl: String = "",      // 支付链接
    val payQrCode: String = "",   // 二维码
    val expireAt: Long = 0L       // 过期时间
)

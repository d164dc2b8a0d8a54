/*
 * Holds an order's id, status and VIP expiry, each defaulting to empty or zero.
 */
package com.selveto.app.api

data class OrderStatusData(
    val orderId: String = "",
    val status: String = "",
    val vipExpireAt: Long = 0L,
)

package com.selveto.app.api

/** 创建支付参数 */
data class PayRequest(
    val money: String,
    val label: String,
    val pay_type: String
)

/*
 * Trade and order numbers plus payment link, QR code and URL scheme; Gson maps the trade_no and
 * order_no keys.
 */
package com.selveto.app.api

import com.google.gson.annotations.SerializedName

data class PayData(
    @SerializedName("trade_no") val tradeNo: String = "",
    @SerializedName("order_no") val orderNo: String = "",
    val payurl: String = "",
    val qrcode: String = "",
    val urlscheme: String = "",
)

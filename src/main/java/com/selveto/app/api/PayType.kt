/*
 * Lists the forms a payment response can take: the three link kinds, or UNKNOWN.
 */
package com.selveto.app.api

/** 支付响应类型 */
enum class PayType {
    URL,
    QRCODE,
    URL_SCHEME,
    UNKNOWN
}

package com.selveto.app.api

/** 手机号绑定请求（无密码） */
data class BindPhoneNoPasswordRequest(
    /** 手机号 */
    val phone: String,
    /** 短信验证码 */
    val code: String
)

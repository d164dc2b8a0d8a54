package com.selveto.app.api

/** 绑定邮箱请求 */
data class BindEmailRequest(
    val email: String,          // 邮箱地址
    val verifyCode: String // 邮箱验证码
)

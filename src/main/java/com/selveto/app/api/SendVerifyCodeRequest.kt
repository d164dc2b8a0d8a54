package com.selveto.app.api

// 发送邮箱验证码请求
data class SendVerifyCodeRequest(
    val email: String,
    val code_type: String
)

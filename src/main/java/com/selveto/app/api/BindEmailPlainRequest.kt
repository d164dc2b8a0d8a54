package com.selveto.app.api

/** 绑定邮箱请求（验证码绑定） */
data class BindEmailPlainRequest(
    val code: String,          // 验证码
    val email: String,        // 邮箱地址
    val code_type: String = "bound" // code_type 默认为 bound
)

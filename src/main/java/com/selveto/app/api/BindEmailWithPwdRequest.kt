package com.selveto.app.api

/**
 * 绑定邮箱请求（带登录密码）
 */
data class BindEmailWithPwdRequest(
    /** 邮箱地址 */
    val email: String,
    /** 邮箱验证码 */
    val code: String,
    /** 登录密码 */
    val password: String
)

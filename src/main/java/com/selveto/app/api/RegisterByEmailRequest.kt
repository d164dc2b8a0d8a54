package com.selveto.app.api

/** 邮箱注册参数 */
data class RegisterByEmailRequest(
    val email: String,
    val code: String,
    val password: String,
    val device: String
)

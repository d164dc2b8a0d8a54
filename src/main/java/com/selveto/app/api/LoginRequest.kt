/*
 * Carries the username, password and device value for a login call.
 */
package com.selveto.app.api

data class LoginRequest(
    val username: String,
    val password: String,
    /** 对应服务端字段 device */
    val device: String
)

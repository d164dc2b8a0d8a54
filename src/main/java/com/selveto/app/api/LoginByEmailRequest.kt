/*
 * Holds a code and an email, with code_type set to "login" unless another value is passed.
 */
package com.selveto.app.api

data class LoginByEmailRequest(
    val code: String,
    val email: String,
    val code_type: String = "login"
)

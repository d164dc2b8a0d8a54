/*
 * Carries a phone number, verification code, password and device string for phone registration.
 */
package com.selveto.app.api

data class RegisterByPhoneRequest(
    val phone: String,
    val code: String,
    val password: String,
    val device: String
)

/*
 * Holds a phone number, a code and a password as one value; all three must be given.
 */
package com.selveto.app.api

data class BindPhoneRequest(
    val phone: String,
    val code: String,
    val password: String
)

/*
 * Holds a username, a code and a device; all three must be given.
 */
package com.selveto.app.api

data class LoginByCodeRequest(
    val username: String,
    val code: String,
    val device: String
)

/*
 * Holds a device value, with platform set to "android" unless another value is passed.
 */
package com.selveto.app.api

data class GuestLoginRequest(
    val device: String,
    val platform: String = "android"
)

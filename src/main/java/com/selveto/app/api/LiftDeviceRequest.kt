/*
 * Carries a single device value, which has no default.
 */
package com.selveto.app.api

data class LiftDeviceRequest(
    val device: String
)

/*
 * Only device must be given; the other four fields have defaults, with isCurrent false.
 */
package com.selveto.app.api

data class DeviceItem(
    val device: String,
    val deviceName: String = "",
    val model: String = "",
    val loginTime: String = "",
    val isCurrent: Boolean = false
)

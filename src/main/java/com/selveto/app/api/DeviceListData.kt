/*
 * Wraps a list of DeviceItem values in its single devices field.
 */
package com.selveto.app.api

data class DeviceListData(
    val devices: List<DeviceItem>
)

/*
 * Holds one device string, which has no default and must be given.
 */
package com.selveto.app.api

data class LogoutDeviceRequest(val device: String)

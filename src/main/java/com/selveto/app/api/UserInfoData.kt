/*
 * Models user account fields, with snake_case JSON keys mapped to camelCase properties through
 * Gson's SerializedName.
 */
package com.selveto.app.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and Gson keeps these
 * values for keys missing from the JSON.
 */
data class UserInfoData(
    val uuid: String = "",
    val username: String = "",
    val email: String? = null,
    val phone: String? = null,
    @SerializedName("is_bind")
    val isBind: Boolean = false,
    @SerializedName("vip_timer")
    val vipTimer: String = "",
    @SerializedName("create_timer")
    val createTimer: String = "",
    @SerializedName("already_free_vip")
    val alreadyFreeVip: Boolean = true,
    @SerializedName("login_device")
    val loginDevices: List<String> = emptyList(),
    @SerializedName("register_device")
    val registerDevice: String = ""
)

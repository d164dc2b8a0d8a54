/*
 * Login payload whose token is read from the JSON key encrypted_token; every field defaults to
 * empty or zero.
 */
package com.selveto.app.api

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("encrypted_token") val encryptedToken: String = "",
    val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val vipExpireAt: Long = 0,
    val vipLevel: Int = 0
) {
    val effectiveToken: String
        get() = encryptedToken
}

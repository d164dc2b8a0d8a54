/*
 * Pairs the old and the new password; neither field has a default.
 */
package com.selveto.app.api

data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String
)

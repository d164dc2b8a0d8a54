/*
 * Holds only the phone number for a code request tied to binding.
 */
package com.selveto.app.api

data class SendPhoneCodeForBindRequest(
    val phone: String
)

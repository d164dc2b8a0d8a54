/*
 * Holds only the phone number to which a verification code is sent.
 */
package com.selveto.app.api

data class SendPhoneCodeRequest(
    val phone: String
)

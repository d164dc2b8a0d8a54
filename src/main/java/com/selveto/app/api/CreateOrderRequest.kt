/*
 * Pairs a plan id with a pay method; both must be given when it is built.
 */
package com.selveto.app.api

data class CreateOrderRequest(
    val planId: String,
    val payMethod: String
)

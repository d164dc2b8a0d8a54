/*
 * One product entry; price and average are doubles and days is a whole count.
 */
package com.selveto.app.api

data class ProductItem(
    val value: String = "",
    val label: String = "",
    val price: Double = 0.0,
    val days: Int = 0,
    val average: Double = 0.0,
)

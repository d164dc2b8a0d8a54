/*
 * Describes a VIP plan whose fields all have defaults; the two getters each pick the first usable
 * value among overlapping fields.
 */
package com.selveto.app.api

data class VipPlan(
    val id: String = "",
    val value: String = "",
    val label: String = "",
    val price: String = "",
    val days: Int = 0,
    val average: String = "",
    val name: String = "",
    val currency: String = "CNY",
    val durationDays: Int = 0,
    val description: String = "",
    val badge: String = ""
) {
    /**
     * days=0 with durationDays=30 gives 30, and a negative days also falls back.
     */
    val actualDays: Int get() = days.takeIf { it > 0 } ?: durationDays
    val displayName: String get() = value.ifEmpty { name.ifEmpty { label } }
}

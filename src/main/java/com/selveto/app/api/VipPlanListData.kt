/*
 * Wraps a list of VipPlan entries under a single plans field.
 */
package com.selveto.app.api

data class VipPlanListData(
    val plans: List<VipPlan>
)

/*
 * Response wrapper whose isSuccess is true only for code 200; code defaults to -1.
 */
package com.selveto.app.api

data class NodeListResponse(
    val data: List<NodeItem>? = null,
    val msg: String = "",
    val code: Int = -1
) {
    fun isSuccess(): Boolean = code == 200
}

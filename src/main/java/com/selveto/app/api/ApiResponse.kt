package com.selveto.app.api

/** API 响应外壳数据类（对应后端 { code, msg, data } 结构） */
data class ApiResponse(
    val code: Int = -1,
    val msg: String = "",
    val data: String = ""
) {
    /** 判断后端 code 是否表示成功 */
    val isSuccess get() = code == 200
}

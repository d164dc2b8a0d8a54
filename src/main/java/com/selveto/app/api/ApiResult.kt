package com.selveto.app.api

/**
 * 强类型 API 结果封装（密封类）。
 */
sealed class ApiResult<out T> {
    /** 请求成功，携带泛型数据 */
    data class Success<out T>(val data: T) : ApiResult<T>()
    /** 请求失败，携带错误码和提示信息 */
    data class Error(val code: Int, val message: String) : ApiResult<Nothing>()
    /** 便捷属性：是否为成功状态 */
    val isSuccess get() = this is Success
}

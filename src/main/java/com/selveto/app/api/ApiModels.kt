package com.selveto.app.api

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 将后端返回的 UTC 时间字符串转换为北京时间（UTC+8）。
 *
 * 转换规则：UTC + 8 小时
 */
fun parseUtcToBeijing(utcStr: String): LocalDateTime {
    // 去掉末尾 Z 和毫秒部分
    val cleaned = utcStr.trimEnd('Z')
    // Fractional seconds are cut off, not rounded.
    val dotIdx = cleaned.indexOf('.')
    val noMs = if (dotIdx >= 0) cleaned.substring(0, dotIdx) else cleaned
    // Input not matching the pattern exactly makes parse throw.
    return LocalDateTime.parse(
        noMs,
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    ).plusHours(8)  // UTC → 北京时间
}

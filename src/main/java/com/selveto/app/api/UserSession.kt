/*
 * Holds a signed-in user's token, profile and VIP fields; being logged in means having a non-empty
 * token, and VIP status is recomputed on every read.
 */
package com.selveto.app.api

data class UserSession(
    val token: String,
    val userId: String,
    val username: String,
    val nickname: String,
    val vipExpireAt: Long,
    val vipLevel: Int,
    val email: String = "",
    val phone: String = "",
    val vipTimer: String = "",
    val isBind: Boolean = false,
    val loginDevices: List<String> = emptyList(),
    val registerDevice: String = ""
) {
    val isLoggedIn: Boolean get() = token.isNotEmpty()

    val isVip: Boolean get() {
        // An empty vipTimer means not VIP even when vipExpireAt lies in the future; vipExpireAt is
        // consulted only if the timer check throws.
        if (vipTimer.isEmpty()) return false
        return try {
            val beijingNow = java.time.ZonedDateTime.now(
                java.time.ZoneId.of("Asia/Shanghai")
            ).toLocalDateTime()
            parseUtcToBeijing(vipTimer).isAfter(beijingNow)
        } catch (e: Exception) {
            // 解析失败时退回到以秒为单位的过期时间戳
            vipExpireAt > System.currentTimeMillis() / 1000
        }
    }
}

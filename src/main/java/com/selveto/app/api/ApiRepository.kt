/*
 * Wraps the app's network calls in one class that also keeps the signed-in session on disk. On
 * construction it works out a device ID, hands it to ApiClient and reloads any saved session,
 * pushing its token into ApiClient. Login and register calls turn a successful response with a
 * non-empty token into a UserSession, which saveSession writes to SharedPreferences and to
 * ApiClient; some then refresh profile fields through getUserInfo. The session property, the
 * "panda_session" preferences and ApiClient's token are kept in step by saveSession and the clear
 * methods. The remaining methods pass straight through to ApiClient.
 */
package com.selveto.app.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import java.security.MessageDigest

/**
 * API 仓库：封装所有接口调用，管理会话持久化
 */
class ApiRepository(private val context: Context) {

    /**
     * Holds the session JSON under "session" and the bare token under "guest_token"; the fallback
     * device ID lives in a separate "device_ids" file, so clearing the session leaves it in place.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("panda_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Null until a saved session loads or a login succeeds; only saveSession and the clear methods
     * change it, so callers can read it but not replace it.
     */
    var session: UserSession? = null
        private set

    init {
        // 用设备ID初始化 ApiClient
        val deviceId = getDeviceId()
        // ApiClient is initialised before loadSession runs, so the restored token is set on an
        // already initialised client.
        ApiClient.init(deviceId)
        loadSession()
    }

    private fun loadSession() {
        // Nothing stored means no session: the property stays null and ApiClient gets no token.
        val json = prefs.getString("session", null) ?: return
        try {
            session = gson.fromJson(json, UserSession::class.java)
            // session 有效时同步 token 到 ApiClient
            session?.token?.takeIf { it.isNotEmpty() }?.let { ApiClient.setToken(it) }
        } catch (e: Exception) {
            // If the JSON cannot be parsed, the failure is only logged and session keeps its
            // previous value, which is null at construction.
            Log.w("ApiRepository", "loadSession failed", e)
        }
    }

    private fun saveSession(s: UserSession) {
        // Memory, disk and ApiClient are updated together, so later calls use this token and a
        // restart restores the same user.
        session = s
        // 同时保存 session 和独立的 guest_token
        prefs.edit()
            .putString("session", gson.toJson(s))
            .putString("guest_token", s.token)
            .apply()
        ApiClient.setToken(s.token)
        Log.d("ApiRepository", "session saved, userId=${s.userId}")
    }

    // ─── 设备ID ──────────────────────────────────────────
    private fun getDeviceId(): String {
        // A null from the settings provider becomes the empty string, so one check covers both
        // cases.
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: ""
        // ANDROID_ID 无效：空(null/"")或已知的固定错误值 9774d56d682e549c
        val invalid = androidId.isEmpty() || androidId == "9774d56d682e549c"
        return if (invalid) getOrCreateFallbackDeviceId() else androidId
    }

    /** 当 ANDROID_ID 无效时，从本地存储取或生成 8 位数字结尾的 ID，并持久化 */
    private fun getOrCreateFallbackDeviceId(): String {
        val pref = context.getSharedPreferences("device_ids", Context.MODE_PRIVATE)
        val saved = pref.getString("fallback_id", "") ?: ""
        // Once created, the ID is reused, so a device without a usable ANDROID_ID reports the same
        // ID on every launch.
        if (saved.isNotEmpty()) return saved
        // 安卓机型（手机型号可见字符）+ 8 位数字
        val model = (Build.MODEL ?: "").trim()
        // Keeps printable ASCII only, turns each run of whitespace into one underscore, then caps
        // the result at 32 characters; a model "Pixel 7 Pro" becomes "Pixel_7_Pro".
        val sanitized = model.filter { it.code in 32..126 }
            .replace("\\s+".toRegex(), "_")
            .take(32)
        // Shuffles the ten digits and keeps eight, so the suffix has eight distinct digits, for
        // example "30841927".
        val suffix = (0..9).shuffled().take(8).joinToString("")
        // With the model above, the ID is "Pixel_7_Pro_30841927"; if nothing survives sanitising,
        // it becomes "Android30841927".
        val id = if (sanitized.isNotEmpty()) "${sanitized}_$suffix" else "Android$suffix"
        pref.edit().putString("fallback_id", id).apply()
        Log.d("ApiRepository", "fallback deviceId created: $id")
        return id
    }

    /**
     * Exposes the same ID the requests send, recomputed on each call; in the fallback case it
     * reads the stored value.
     */
    fun getDeviceIdExternal(): String = getDeviceId()

    // ─── 游客登录 ─────────────────────────────────────────
    suspend fun guestLogin(): ApiResult<LoginData> {
        Log.d("ApiRepository", "guestLogin: calling /users/guest…")
        // Uses ApiClient's guest call rather than the plain post used by the other logins.
        val result = ApiClient.postGuest("/users/guest", LoginData::class.java)
        if (result is ApiResult.Success) {
            val d = result.data
            // A success without a usable token becomes error code -3 and no session is saved, so
            // callers never see a logged-in state without a token.
            if (d.effectiveToken.isEmpty()) {
                Log.e("ApiRepository", "guestLogin: effectiveToken is EMPTY! raw data=$d")
                return ApiResult.Error(-3, "Token 为空，请联系后端确认字段名")
            }
            // The display username is built from the last four characters of userId: "12345678"
            // gives "Guest_5678", and an ID shorter than four characters is used whole.
            saveSession(
                UserSession(
                    token = d.effectiveToken,
                    userId = d.userId,
                    username = "Guest_${d.userId.takeLast(4)}",
                    nickname = d.nickname,
                    vipExpireAt = d.vipExpireAt,
                    vipLevel = d.vipLevel
                )
            )
        }
        return result
    }

    // ─── 注册（邮箱 + 验证码）────────────────────────────
    suspend fun registerByEmail(email: String, code: String, password: String): ApiResult<LoginData> {
        // The password is sent only as its SHA-256 hex digest, together with the device ID.
        val result = ApiClient.post(
            "/users/register/email",
            RegisterByEmailRequest(email, code, sha256(password), getDeviceId()),
            LoginData::class.java
        )
        // Only a success carrying a non-empty token creates a session; a success with an empty
        // token is returned as error -3, and failures pass through unchanged.
        if (result is ApiResult.Success && result.data.effectiveToken.isNotEmpty()) {
            val d = result.data
            saveSession(UserSession(token = d.effectiveToken, userId = d.userId, username = email, nickname = d.nickname, vipExpireAt = d.vipExpireAt, vipLevel = d.vipLevel))
            // Copies email, phone and VIP fields into the new session; this call's own result is
            // ignored, so the caller still receives the registration result.
            getUserInfo()
        } else if (result is ApiResult.Success) {
            return ApiResult.Error(-3, "Token 为空")
        }
        return result
    }

    // ─── 注册（手机号 + 验证码）───────────────────────────
    suspend fun registerByPhone(phone: String, code: String, password: String): ApiResult<LoginData> {
        // Same flow as email registration, except that the phone number is stored as the session
        // username.
        val result = ApiClient.post(
            "/users/register/phone",
            RegisterByPhoneRequest(phone, code, sha256(password), getDeviceId()),
            LoginData::class.java
        )
        if (result is ApiResult.Success && result.data.effectiveToken.isNotEmpty()) {
            val d = result.data
            saveSession(UserSession(token = d.effectiveToken, userId = d.userId, username = phone, nickname = d.nickname, vipExpireAt = d.vipExpireAt, vipLevel = d.vipLevel))
            getUserInfo()
        } else if (result is ApiResult.Success) {
            return ApiResult.Error(-3, "Token 为空")
        }
        return result
    }

    // ─── 登录（账号 + 密码）──────────────────────────────
    suspend fun login(username: String, password: String): ApiResult<LoginData> {
        // Same flow as registration: the password is hashed, the device ID is sent, the session is
        // saved under the typed username, and the profile is then refreshed.
        val result = ApiClient.post(
            "/users/login",
            LoginRequest(username, sha256(password), getDeviceId()),
            LoginData::class.java
        )
        if (result is ApiResult.Success && result.data.effectiveToken.isNotEmpty()) {
            val d = result.data
            saveSession(UserSession(token = d.effectiveToken, userId = d.userId, username = username, nickname = d.nickname, vipExpireAt = d.vipExpireAt, vipLevel = d.vipLevel))
            getUserInfo()
        } else if (result is ApiResult.Success) {
            return ApiResult.Error(-3, "Token 为空，请联系后端确认字段名")
        }
        return result
    }

    // ─── 登录（邮箱 + 验证码）────────────────────────────
    suspend fun loginByEmail(email: String, code: String): ApiResult<LoginData> {
        // Sent through postPlain with no device ID; unlike the password login, no getUserInfo
        // refresh follows, so the session holds only the fields from the login response.
        val result = ApiClient.postPlain(
            "/users/login/email",
            LoginByEmailRequest(code, email),
            LoginData::class.java
        )
        if (result is ApiResult.Success && result.data.effectiveToken.isNotEmpty()) {
            val d = result.data
            saveSession(UserSession(token = d.effectiveToken, userId = d.userId, username = email, nickname = d.nickname, vipExpireAt = d.vipExpireAt, vipLevel = d.vipLevel))
        } else if (result is ApiResult.Success) {
            return ApiResult.Error(-3, "Token 为空")
        }
        return result
    }

    // ─── 登录（账号 + 验证码）────────────────────────────
    suspend fun loginByCode(account: String, code: String): ApiResult<LoginData> {
        // Shares the /users/login path with login but sends the code through postPlain and, like
        // loginByEmail, skips the profile refresh.
        val result = ApiClient.postPlain(
            "/users/login",
            LoginByCodeRequest(account, code, getDeviceId()),
            LoginData::class.java
        )
        if (result is ApiResult.Success && result.data.effectiveToken.isNotEmpty()) {
            val d = result.data
            saveSession(UserSession(token = d.effectiveToken, userId = d.userId, username = account, nickname = d.nickname, vipExpireAt = d.vipExpireAt, vipLevel = d.vipLevel))
        } else if (result is ApiResult.Success) {
            return ApiResult.Error(-3, "Token 为空，请联系后端确认字段名")
        }
        return result
    }

    /** 获取用户信息（包括邮箱、手机号、VIP时间等）*/
    suspend fun getUserInfo(): ApiResult<UserInfoData> {
        val result = ApiClient.getMe()
        if (result is ApiResult.Success) {
            val d = result.data
            // Without a current session, the fetched data is returned but not stored.
            session?.let { current ->
                prefs.edit().remove("session").apply()
                // The stored JSON is removed first and then rewritten through saveSession, which
                // also sets the same token on ApiClient again. An empty uuid or username keeps the
                // old value, nickname is also filled from the fetched username, and a null email
                // or phone is stored as an empty string.
                saveSession(current.copy(
                    userId = d.uuid.ifEmpty { current.userId },
                    username = d.username.ifEmpty { current.username },
                    nickname = d.username.ifEmpty { current.nickname },
                    email = d.email ?: "",
                    phone = d.phone ?: "",
                    vipTimer = d.vipTimer,
                    isBind = d.isBind,
                    loginDevices = d.loginDevices,
                    registerDevice = d.registerDevice
                ))
                Log.d("ApiRepository", "getUserInfo: updated session email=${d.email} phone=${d.phone} vipTimer=${d.vipTimer} isBind=${d.isBind} loginDevices=${d.loginDevices.size} registerDevice=${d.registerDevice}")
            }
        }
        return result
    }

    // ─── 获取商品列表（商品页专用，公开接口）────────────
    suspend fun getProducts(): ApiResult<ProductListData> {
        return ApiClient.getPlain("/product/", ProductListData::class.java)
    }

    // ─── 发送邮箱验证码 ───────────────────────────────────
    suspend fun sendEmailCode(email: String): ApiResult<Unit> {
        return ApiClient.post("/users/send-email-code", SendEmailCodeRequest(email), Unit::class.java)
    }

    // ─── 发送验证码（明文接口）────────────────────────────
    suspend fun sendVerifyCodePlain(email: String, codeType: String = "login"): Pair<Int, String> {
        // Returns ApiClient's code/message pair instead of an ApiResult; codeType defaults to
        // "login".
        return ApiClient.postPlainForCode("/code/sendVerifyCode", SendVerifyCodeRequest(email, codeType))
    }

    // ─── SHA-256 工具 ─────────────────────────────────────
    private fun sha256(input: String): String {
        // Hashes the UTF-8 bytes of the input; each byte prints as two lowercase hex digits, so
        // the result is always 64 characters.
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // ─── 邮箱绑定（明文版）────────────────────────────────
    suspend fun bindEmailPlain(email: String, code: String): Pair<Int, String> {
        return ApiClient.postPlainForCode("/bound/email", BindEmailPlainRequest(code, email))
    }

    // ─── 邮箱绑定（含密码参数）────────────────────────────
    suspend fun bindEmailWithPwd(email: String, code: String, password: String): ApiResult<Unit> {
        return ApiClient.post("/users/bind-email",
            BindEmailRequest(email, code),
            Unit::class.java)
    }

    // ─── 绑定手机（无需密码，验证码+手机号）───────────────
    suspend fun bindPhone(phone: String, code: String, password: String): ApiResult<Unit> {
        return ApiClient.post("/users/bind-phone",
            BindPhoneNoPasswordRequest(phone, code),
            Unit::class.java)
    }

    // ─── 修改密码 ──────────────────────────────────────────
    suspend fun changePassword(oldPwd: String, newPwd: String): ApiResult<Unit> {
        // Both passwords go through the same sha256 used by login and registration.
        return ApiClient.post("/users/change-password",
            ChangePasswordRequest(sha256(oldPwd), sha256(newPwd)),
            Unit::class.java)
    }

    // ─── 发送手机验证码 ────────────────────────────────────
    suspend fun sendPhoneCode(phone: String): ApiResult<Unit> {
        return ApiClient.post("/users/send-phone-code",
            SendPhoneCodeRequest(phone),
            Unit::class.java)
    }

    // ─── 发送手机验证码（绑定专用）────────────────────────
    suspend fun sendPhoneCodeForBind(phone: String): ApiResult<Unit> {
        return ApiClient.post("/users/send-phone-code",
            SendPhoneCodeRequest(phone),
            Unit::class.java)
    }

    // ─── VIP 套餐列表 ─────────────────────────────────────
    suspend fun getVipPlans(): ApiResult<VipPlanListData> {
        return ApiClient.get("/pays/plans", VipPlanListData::class.java)
    }

    // ─── 创建订单 ─────────────────────────────────────────
    suspend fun createOrder(planId: String, payMethod: String): ApiResult<CreateOrderData> {
        return ApiClient.post("/pays/order/create",
            CreateOrderRequest(planId, payMethod),
            CreateOrderData::class.java)
    }

    // ─── 查询订单状态 ─────────────────────────────────────
    suspend fun queryOrderStatus(orderId: String): ApiResult<OrderStatusData> {
        return ApiClient.get("/pays/order/status?orderId=$orderId", OrderStatusData::class.java)
    }

    // ─── 退出登录 ──────────────────────────────────────────
    suspend fun logout(): ApiResult<Unit> {
        // The server's result is discarded.
        ApiClient.post("/users/logout", null, Unit::class.java)
        // 无论服务器返回什么，本地一律清除，视为退出成功
        clearSession()
        // Always reports success, because the local state has already been cleared.
        return ApiResult.Success(Unit)
    }

    /** 清除本地会话（token、session），保留 device_ids。 */
    fun clearSession() {
        // Clears memory, both preference keys and ApiClient's token; the device_ids file is left,
        // so the device ID stays stable.
        session = null
        prefs.edit().remove("session").remove("guest_token").apply()
        ApiClient.clearToken()
        Log.d("ApiRepository", "clearSession: session and guest_token cleared")
    }

    /** 清除所有本地数据（token、session） */
    fun clearAll() {
        // Performs the same three steps as clearSession.
        session = null
        prefs.edit().remove("session").remove("guest_token").apply()
        ApiClient.clearToken()
        Log.d("ApiRepository", "clearAll: session and guest_token cleared")
    }

    /** 会话是否有效 */
    fun isLoggedIn(): Boolean = session?.isLoggedIn ?: false

    /** 仅从本地读取的缓存 Token */
    fun getCachedGuestToken(): String {
        // Reads the token that saveSession stored straight from disk, apart from the in-memory
        // session, and returns an empty string when none is stored.
        return prefs.getString("guest_token", "") ?: ""
    }

    /**
     * Returns false whenever there is no session.
     */
    fun isVip(): Boolean = session?.isVip ?: false

    /** 前端展示用设备ID：16 位十六进制显示为 Android+前6位 */
    fun getDeviceIdDisplay(): String {
        val raw = getDeviceId()
        // Accepts exactly 16 characters of digits or hex letters a–f or A–F, so "0123abcd4567ef89"
        // is shown as "Android0123ab"; fallback IDs such as "Pixel_7_Pro_30841927" fail the test
        // and are shown whole.
        return if (raw.length == 16 && raw.all { it.isDigit() || it in 'a'..'f' || (it.isUpperCase() && it in 'A'..'F') }) {
            "Android${raw.take(6)}"
        } else raw
    }

    // 获取节点列表
    suspend fun getNodeList(): ApiResult<NodeListData> = ApiClient.getNodes()

    // ─── 设备管理 ─────────────────────────────────────────
    /** 解除设备绑定/登录 */
    suspend fun liftDevice(deviceId: String): Pair<Int, String> {
        // Returns the raw code/message pair from ApiClient rather than an ApiResult.
        return ApiClient.postPlainForCode("/bound/lift", LiftDeviceRequest(deviceId))
    }

    // ─── VIP 领取 ─────────────────────────────────────────
    suspend fun claimVip(): Pair<Int, String> = ApiClient.patchPlainForCode("/users/claimVip")

    // ─── 支付网关：创建支付 ───────────────────────────────
    suspend fun createPayment(money: String, label: String, payType: String) =
        ApiClient.postPay(PayRequest(money, label, payType))

    // ─── 支付网关：查询支付订单 ───────────────────────────
    suspend fun queryPayOrder(tradeNo: String): ApiResult<QueryOrderResponse> {
        return ApiClient.getPayQuery(tradeNo)
    }
}

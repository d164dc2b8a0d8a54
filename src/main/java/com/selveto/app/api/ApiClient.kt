/*
 * Sends the app's HTTP requests on the IO dispatcher and turns each reply into an ApiResult or a
 * (code, message) pair. Two pieces of shared state are read when each connection is built: the
 * device id from init and the bearer token from setToken or clearToken. Set them before making the
 * calls that need them. The get and post paths go through openConnection, which adds the X-
 * headers, and through parseResponse, which decrypts the reply's data field with ApiCrypto; post
 * also encrypts its request body. The other calls send plain JSON, build their own connections,
 * and judge success by the JSON code, using the HTTP status when that code is absent or not
 * positive. Every request method catches its exceptions and reports them as code -1 instead of
 * throwing.
 */
package com.selveto.app.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiClient {

    // ── 配置 ────────────────────────────────────────────────────────────
    // 基础地址：系统属性 selveto.api.base，未设置时为正式地址
    private val BASE_URL: String get() = System.getProperty("selveto.api.base", "https://api.vpn-service.example")
    /**
     * Only openConnection sends this, as X-App-Key, so only requests made through httpGet and
     * httpPost carry it.
     */
    private const val APP_KEY     = "YOUR_APP_KEY"
    /**
     * The plain and guest paths send this as the "platform" header, while openConnection sends it
     * as "X-Platform".
     */
    private const val PLATFORM    = "android"
    /**
     * The value is in milliseconds and is applied separately to connecting and to reading.
     */
    private const val TIMEOUT     = 15_000

    // ── 共享状态 ─────────────────────────────────────────────────────────
    private var device    = ""
    /**
     * An empty string means there is no token. Most paths then leave out the Authorization header,
     * but getMe and getPayQuery set it anyway.
     */
    private var authToken = ""
    /**
     * This one instance serializes every request body and parses every response.
     */
    private val gson      = Gson()

    /** 初始化设备 ID */
    fun init(deviceId: String) {
        // Call this before any request; until then both the device headers and the device field
        // injected by post are empty strings.
        device = deviceId
    }

    /** 设置鉴权 token */
    fun setToken(token: String) {
        // Connections read authToken when their headers are set, so every request built after this
        // call uses the new token.
        authToken = token
        android.util.Log.d("ApiClient", "token updated: ${token.take(12)}…")
    }

    /** 清除 token */
    fun clearToken() {
        // After this, paths that check for an empty token stop sending Authorization.
        authToken = ""
    }

    /**
     * PATCH（无请求体）— 返回业务 code 与 msg；body 无 code 时用 HTTP 状态码。
     */
    suspend fun patchPlainForCode(path: String): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            try {
                val fullPath = if (path.startsWith("/")) path else "/$path"
                val conn = (URL(buildUrl(fullPath)).openConnection() as HttpURLConnection).apply {
                    requestMethod = "PATCH"
                    connectTimeout = TIMEOUT
                    readTimeout = TIMEOUT
                    setRequestProperty("Content-Type", "application/json")
                    if (authToken.isNotEmpty()) {
                        setRequestProperty("Authorization", "Bearer $authToken")
                    }
                }
                // Reading responseCode is what sends this body-less PATCH.
                val httpCode = conn.responseCode
                // For a non-2xx status, inputStream throws, so the first runCatching yields null
                // and the fallback reads errorStream. orEmpty applies only to that fallback, which
                // leaves an empty string when neither stream gives text.
                val body = runCatching {
                    (conn.inputStream ?: conn.errorStream)?.bufferedReader()?.readText()
                }.getOrNull() ?: runCatching { conn.errorStream?.bufferedReader()?.readText() }.getOrNull().orEmpty()
                conn.disconnect()
                android.util.Log.d("ApiClient", "PATCH_PLAIN [$path] httpCode=$httpCode body=$body")
                // An empty or non-JSON body makes the parse or the .code access fail, giving -1.
                // Any code that is not positive is then replaced by the HTTP status; for example,
                // body {"code":0} with status 204 yields 204.
                val code = runCatching { gson.fromJson(body, GuestApiResponse::class.java).code }
                    .getOrDefault(-1).let { if (it > 0) it else httpCode }
                // The body is parsed a second time to get msg; if that parse fails, the raw body
                // text becomes the message.
                val msg = runCatching { gson.fromJson(body, GuestApiResponse::class.java).msg }
                    .getOrDefault(body)
                code to msg
            } catch (e: Exception) {
                // A bad URL, timeout or IO failure all end here as code -1 with the exception
                // message.
                android.util.Log.e("ApiClient", "PATCH_PLAIN [$path] error", e)
                -1 to (e.message ?: "Network Error")
            }
        }

    // ── 通用请求方法 ─────────────────────────────────────────────────────

    /**
     * GET 请求（加密数据）
     */
    suspend fun <T> get(path: String, clazz: Class<T>): ApiResult<T> =
        withContext(Dispatchers.IO) {
            try {
                // httpGet goes through openConnection, so this request carries the app key and the
                // X- headers.
                val raw = httpGet(path)
                android.util.Log.d("ApiClient", "GET [$path] response: $raw")
                // parseResponse reports its own parse or decrypt failures as -2, while transport
                // failures caught below are reported as -1.
                parseResponse(raw, clazz)
            } catch (e: Exception) {
                android.util.Log.e("ApiClient", "GET [$path] error", e)
                ApiResult.Error(-1, e.message ?: "Network Error")
            }
        }

    /**
     * POST 请求（参数加密发送）
     * 业务参数会自动注入 device 字段后加密
     */
    suspend fun <T> post(
        path:       String,
        requestObj: Any?,
        clazz:      Class<T>
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            // 把参数转 JSON 对象（整数仍是整数），注入 device
            val merged: com.google.gson.JsonObject = if (requestObj != null) {
                // asJsonObject throws when requestObj serializes to an array or a primitive, and
                // that ends in the catch as -1. requestObj must therefore serialize to a JSON
                // object.
                gson.toJsonTree(requestObj).asJsonObject
            } else {
                com.google.gson.JsonObject()
            }
            // A device field already present in requestObj wins; otherwise the id from init is
            // added. For example, {"plan":3} is sent as {"plan":3,"device":id}.
            if (!merged.has("device")) merged.addProperty("device", device)

            val plainJson  = gson.toJson(merged)
            android.util.Log.d("ApiClient", "POST [$path] plain: $plainJson")
            // Only the encrypted string goes over the wire, wrapped as {"data": ...}, and the
            // reply is unwrapped the same way by parseResponse.
            val encryptedBody = ApiCrypto.encrypt(plainJson)
            val bodyJson   = gson.toJson(mapOf("data" to encryptedBody))
            val raw        = httpPost(path, bodyJson)
            android.util.Log.d("ApiClient", "POST [$path] response: $raw")
            parseResponse(raw, clazz)
        } catch (e: Exception) {
            android.util.Log.e("ApiClient", "POST [$path] error", e)
            ApiResult.Error(-1, e.message ?: "Network Error")
        }
    }

    /**
     * 游客 POST 请求（无需登录，明文传输）
     */
    suspend fun <T> postGuest(path: String, clazz: Class<T>): ApiResult<T> =
        withContext(Dispatchers.IO) {
            try {
                // The guest request never sends Authorization and always posts an empty JSON
                // object.
                val raw = httpPostGuest(path)
                android.util.Log.d("ApiClient", "POST_GUEST [$path] response: $raw")
                // No HTTP status is passed here, so a reply without a positive code is reported as
                // an error with code -1, whatever the status was.
                parseGuestResponse(raw, clazz)
            } catch (e: Exception) {
                android.util.Log.e("ApiClient", "POST_GUEST [$path] error", e)
                ApiResult.Error(-1, e.message ?: "Network Error")
            }
        }

    suspend fun getMe(): ApiResult<UserInfoData> = withContext(Dispatchers.IO) {
        try {
            // This connection sends no platform or device header.
            val conn = (URL(buildUrl("/users/me")).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                setRequestProperty("Content-Type", "application/json")
                // The header is set even when authToken is empty.
                setRequestProperty("Authorization", "Bearer $authToken")
            }
            val httpCode = conn.responseCode
            val body = runCatching {
                // A 2xx status is read from inputStream and any other status from errorStream. A
                // failed read gives an empty string.
                val stream = if (httpCode in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                stream?.bufferedReader()?.readText().orEmpty()
            }.getOrDefault("")
            conn.disconnect()
            android.util.Log.d("ApiClient", "GET [/users/me] httpCode=$httpCode response=$body")
            // An empty body can't be parsed, so the HTTP status alone becomes the error code.
            if (body.isEmpty()) {
                ApiResult.Error(httpCode, "HTTP $httpCode")
            } else {
                // Text that isn't JSON makes fromJson throw, and the outer catch reports it as -1.
                val resp = gson.fromJson(body, UserInfoResponse::class.java)
                val code = if (resp.code > 0) resp.code else httpCode
                // Success needs both an effective code of 200 and non-null data. For example, body
                // code 0 under HTTP 200 with data present becomes 200 and succeeds, while a 200
                // reply without data is still an error.
                if (code == 200 && resp.data != null) {
                    ApiResult.Success(resp.data)
                } else {
                    ApiResult.Error(code, resp.msg.ifEmpty { "HTTP $httpCode" })
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("ApiClient", "GET [/users/me] error", e)
            ApiResult.Error(-1, e.message ?: "Network Error")
        }
    }

    /**
     * GET /nodes/ — 响应 data 字段解密后为节点 JSON 数组。
     */
    suspend fun getNodes(): ApiResult<NodeListData> = withContext(Dispatchers.IO) {
        try {
            // httpGetNodes sends the plain header names platform and device, not the X- names from
            // openConnection.
            val raw = httpGetNodes()
            android.util.Log.d("ApiClient", "GET [/nodes/] raw: $raw")
            val apiResp = gson.fromJson(raw, ApiResponse::class.java)
            android.util.Log.d("ApiClient", "GET [/nodes/] code=${apiResp.code}")
            // On failure, the envelope's own code and msg are returned without attempting to
            // decrypt.
            if (!apiResp.isSuccess) {
                android.util.Log.e("ApiClient", "GET [/nodes/] failed: code=${apiResp.code}")
                return@withContext ApiResult.Error(apiResp.code, apiResp.msg)
            }
            // An empty data field is treated as an empty list and is not decrypted.
            val plainJson = if (apiResp.data.isNotEmpty()) {
                ApiCrypto.decrypt(apiResp.data)
            } else {
                "[]"
            }
            android.util.Log.d("ApiClient", "GET [/nodes/] decrypted size=${plainJson.length}")
            // The TypeToken keeps the element type, so Gson builds NodeItem objects instead of
            // generic maps.
            val listType = object : TypeToken<List<NodeItem>>() {}.type
            // A decrypted JSON null yields a null list, which becomes an empty list.
            val nodes: List<NodeItem> = gson.fromJson<List<NodeItem>>(plainJson, listType) ?: emptyList()
            android.util.Log.d("ApiClient", "GET [/nodes/] parsed nodes.size=${nodes.size}")
            ApiResult.Success(NodeListData(nodes))
        } catch (e: Exception) {
            android.util.Log.e("ApiClient", "GET [/nodes/] error", e)
            ApiResult.Error(-1, e.message ?: "Network Error")
        }
    }

    /**
     * GET /pays/query?trade_no= — 用响应 JSON 里的 code 判成功，code 缺失时才用 HTTP 状态码。
     */
    suspend fun getPayQuery(tradeNo: String): ApiResult<QueryOrderResponse> =
        withContext(Dispatchers.IO) {
            try {
                // The trade number is URL-encoded so characters such as & or spaces cannot split
                // the query string.
                val encoded = URLEncoder.encode(tradeNo, "UTF-8")
                val url = URL(buildUrl("/pays/query?trade_no=$encoded"))
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = TIMEOUT
                    readTimeout = TIMEOUT
                    // Redirects are not followed, so a 3xx reply is judged by its own status and
                    // body.
                    instanceFollowRedirects = false
                    setRequestProperty("Authorization", "Bearer $authToken")
                }
                val httpCode = conn.responseCode
                val body = runCatching {
                    val stream = if (httpCode in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                    stream?.bufferedReader()?.readText().orEmpty()
                }.getOrDefault("")
                conn.disconnect()
                android.util.Log.d("ApiClient", "GET_PAY_QUERY httpCode=$httpCode response=$body")
                val resp = try {
                    val parsed = gson.fromJson(body, QueryOrderResponse::class.java)
                    // copy replaces only the code and keeps the msg and other fields parsed from
                    // the body.
                    if (parsed.code > 0) parsed else parsed.copy(code = httpCode)
                } catch (_: Exception) {
                    // A body that is not JSON becomes a response whose message is the raw text.
                    QueryOrderResponse(code = httpCode, msg = body)
                }
                // When the error message is empty, it is replaced by a fixed unpaid-order text.
                if (resp.isSuccess) ApiResult.Success(resp)
                else ApiResult.Error(resp.code, resp.msg.ifEmpty { "订单未支付" })
            } catch (e: Exception) {
                android.util.Log.e("ApiClient", "GET_PAY_QUERY error", e)
                ApiResult.Error(-1, e.message ?: "Network Error")
            }
        }

    /**
     * 明文 JSON GET — 使用 conn.responseCode 取状态码，非 2xx 时读取 errorStream。
     */
    suspend fun <T> getPlain(path: String, clazz: Class<T>): ApiResult<T> =
        withContext(Dispatchers.IO) {
            try {
                val fullPath = if (path.startsWith("/")) path else "/$path"
                val urlStr = buildUrl(fullPath)
                // This request sends no Authorization, Content-Type, platform or device header.
                val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    requestMethod  = "GET"
                    connectTimeout = TIMEOUT
                    readTimeout    = TIMEOUT
                    instanceFollowRedirects = false
                }
                val httpCode = conn.responseCode
                val body = runCatching {
                    val stream = if (httpCode in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                    stream?.bufferedReader()?.readText().orEmpty()
                }.getOrDefault("")
                conn.disconnect()
                android.util.Log.d("ApiClient", "GET_PLAIN [$path] httpCode=$httpCode response=$body")
                // The HTTP status is passed as the fallback, so a reply without a positive code is
                // judged by its status.
                parseGuestResponse(body, clazz, httpCode)
            } catch (e: Exception) {
                android.util.Log.e("ApiClient", "GET_PLAIN [$path] error", e)
                ApiResult.Error(-1, e.message ?: "Network Error")
            }
        }

    /**
     * POST /pays/ — body 为明文 JSON（不走 AES data 包装）。
     * 成功时用 [PayResponse.isSuccess] 判断。
     */
    suspend fun postPay(bodyObj: Any?): ApiResult<PayResponse> = withContext(Dispatchers.IO) {
        try {
            // A null body is sent as an empty JSON object. The body is neither encrypted nor given
            // a device field.
            val plainJson = if (bodyObj != null) gson.toJson(bodyObj) else "{}"
            android.util.Log.d("ApiClient", "POST_PAY [/pays/] body: $plainJson")
            val url = URL(buildUrl("/pays/"))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod  = "POST"
                connectTimeout = TIMEOUT
                readTimeout    = TIMEOUT
                setRequestProperty("Content-Type", "application/json")
                if (authToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $authToken")
                doOutput = true
            }
            // The body must be written before responseCode is read. The use block closes the
            // writer, which completes the request body.
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(plainJson); it.flush() }
            val httpCode = conn.responseCode
            val responseText = runCatching {
                val stream = if (httpCode in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                stream?.bufferedReader()?.readText().orEmpty()
            }.getOrDefault("")
            conn.disconnect()
            android.util.Log.d("ApiClient", "POST_PAY [/pays/] httpCode=$httpCode response=$responseText")
            val resp = try {
                val parsed = gson.fromJson(responseText, PayResponse::class.java)
                // The code rule matches getPayQuery: a code that is not positive takes the HTTP
                // status, and text that cannot be parsed is kept as msg.
                if (parsed.code > 0) parsed else parsed.copy(code = httpCode)
            } catch (_: Exception) {
                PayResponse(code = httpCode, msg = responseText)
            }
            // For example, HTTP 200 with body {"msg":"ok"} gets code 200, and
            // PayResponse.isSuccess then decides the outcome.
            if (resp.isSuccess) ApiResult.Success(resp)
            else ApiResult.Error(resp.code, resp.msg.ifEmpty { "支付请求失败" })
        } catch (e: Exception) {
            android.util.Log.e("ApiClient", "POST_PAY [/pays/] error", e)
            ApiResult.Error(-1, e.message ?: "Network Error")
        }
    }

    /**
     * POST（明文 JSON）— 响应按游客接口格式解析。
     */
    suspend fun <T> postPlain(path: String, bodyObj: Any?, clazz: Class<T>): ApiResult<T> =
        withContext(Dispatchers.IO) {
            try {
                val plainJson = if (bodyObj != null) gson.toJson(bodyObj) else "{}"
                android.util.Log.d("ApiClient", "POST_PLAIN [$path] body: $plainJson")
                val fullPath = if (path.startsWith("/")) path else "/$path"
                val urlStr = buildUrl(fullPath)
                val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    requestMethod  = "POST"
                    connectTimeout = TIMEOUT
                    readTimeout    = TIMEOUT
                    setRequestProperty("Content-Type", "application/json")
                    // Unlike openConnection, this path uses the plain header names platform and
                    // device.
                    setRequestProperty("platform", PLATFORM)
                    setRequestProperty("device", device)
                    if (authToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $authToken")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(plainJson); it.flush() }
                val httpCode = conn.responseCode
                val responseText = try {
                    // For a non-2xx status with no errorStream, inputStream throws, and the catch
                    // turns that into an empty body.
                    val stream = if (httpCode in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                    stream.bufferedReader().readText()
                } catch (_: Exception) { "" }
                conn.disconnect()
                android.util.Log.d("ApiClient", "POST_PLAIN [$path] httpCode=$httpCode response=$responseText")
                // An empty body ends in parseGuestResponse's outer catch, which reports it as an
                // error carrying the HTTP status.
                parseGuestResponse(responseText, clazz, httpCode)
            } catch (e: Exception) {
                android.util.Log.e("ApiClient", "POST_PLAIN [$path] error", e)
                ApiResult.Error(-1, e.message ?: "Network Error")
            }
        }

    /**
     * POST（明文 JSON）— 返回业务 code 与 msg；body 无 code 时用 HTTP 状态码。
     */
    suspend fun postPlainForCode(path: String, bodyObj: Any?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            try {
                val plainJson = if (bodyObj != null) gson.toJson(bodyObj) else "{}"
                android.util.Log.d("ApiClient", "POST_PLAIN [$path] body: $plainJson")
                val fullPath = if (path.startsWith("/")) path else "/$path"
                val urlStr = buildUrl(fullPath)
                // Sends the same headers as postPlain, but the result is only a code and a
                // message.
                val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    requestMethod  = "POST"
                    connectTimeout = TIMEOUT
                    readTimeout    = TIMEOUT
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("platform", PLATFORM)
                    setRequestProperty("device", device)
                    if (authToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $authToken")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(plainJson); it.flush() }
                val httpCode = conn.responseCode
                // The stream fallback works as in patchPlainForCode: if inputStream throws on a
                // non-2xx status, errorStream is read, and the result is empty if that also fails.
                val responseText = runCatching {
                    (conn.inputStream ?: conn.errorStream)?.bufferedReader()?.readText()
                }.getOrNull() ?: runCatching { conn.errorStream?.bufferedReader()?.readText() }.getOrNull().orEmpty()
                conn.disconnect()
                android.util.Log.d("ApiClient", "POST_PLAIN [$path] httpCode=$httpCode body=$responseText")
                // For example, body {"msg":"bad"} with status 400 gives 400 to "bad".
                val code = runCatching { gson.fromJson(responseText, GuestApiResponse::class.java).code }
                    .getOrDefault(-1).let { if (it > 0) it else httpCode }
                val msg = runCatching { gson.fromJson(responseText, GuestApiResponse::class.java).msg }
                    .getOrDefault(responseText)
                code to msg
            } catch (e: Exception) {
                android.util.Log.e("ApiClient", "POST_PLAIN [$path] error", e)
                -1 to (e.message ?: "Network Error")
            }
        }

    // ── 底层 HTTP ────────────────────────────────────────────────────────

    private fun httpGet(path: String): String {
        // openConnection only configures the connection; readResponse sends the request, reads the
        // reply and disconnects.
        val conn = openConnection(path, "GET")
        return readResponse(conn)
    }

    private fun httpGetNodes(): String {
        // Unlike openConnection, this adds no app key and uses the header names platform and
        // device.
        val url = URL(buildUrl("/nodes/"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod  = "GET"
            connectTimeout = TIMEOUT
            readTimeout    = TIMEOUT
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("platform", PLATFORM)
            setRequestProperty("device", device)
            if (authToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $authToken")
        }
        return readResponse(conn)
    }

    private fun httpPost(path: String, body: String): String {
        val conn = openConnection(path, "POST")
        // doOutput must be set before outputStream is opened so the connection can send a body.
        conn.doOutput = true
        OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
            writer.write(body)
            writer.flush()
        }
        return readResponse(conn)
    }

    private fun httpPostGuest(path: String): String {
        val fullPath = if (path.startsWith("/")) path else "/$path"
        val url = URL(buildUrl(fullPath))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod  = "POST"
            connectTimeout = TIMEOUT
            readTimeout    = TIMEOUT
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("platform", PLATFORM)
            setRequestProperty("device", device)
        }
        // 请求体固定为空 JSON 对象
        conn.doOutput = true
        // The body is always {} and no Authorization header is set, whatever token is held.
        OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
            writer.write("{}")
            writer.flush()
        }
        return readResponse(conn)
    }

    /**
     * Nothing is sent here. Callers must pass the returned connection to readResponse, which
     * triggers the request and disconnects.
     */
    private fun openConnection(path: String, method: String): HttpURLConnection {
        val fullPath = if (path.startsWith("/")) path else "/$path"
        val url  = URL(buildUrl(fullPath))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod  = method
            connectTimeout = TIMEOUT
            readTimeout    = TIMEOUT
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-App-Key",  APP_KEY)
            setRequestProperty("X-Platform", PLATFORM)
            setRequestProperty("X-Device",   device)
            if (authToken.isNotEmpty()) {
                setRequestProperty("Authorization", "Bearer $authToken")
            }
        }
        return conn
    }

    /**
     * 解析游客接口响应。
     * 先尝试解析为 GuestApiResponse 检查业务 code（缺失时用 HTTP 状态码），
     * 若 code=200 再用目标 clazz 反序列化完整响应体。
     */
    private fun <T> parseGuestResponse(json: String, clazz: Class<T>, httpCodeFallback: Int = -1): ApiResult<T> {
        return try {
            android.util.Log.d("ApiClient", "parseGuestResponse raw: $json")
            // 先检查业务码
            val guestResp = try {
                gson.fromJson(json, GuestApiResponse::class.java)
            } catch (_: Exception) {
                GuestApiResponse()
            }
            // For example, body {"code":0,"msg":"x"} with fallback 200 gives 200 and is parsed as
            // clazz. The same body from postGuest, with fallback -1, gives Error(-1,"x").
            val businessCode = if (guestResp.code > 0) guestResp.code else httpCodeFallback
            if (businessCode == 200) {
                // Unit and Void callers skip the second parse and receive Unit.
                if (clazz == Unit::class.java || clazz == Void::class.java) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Success(Unit as T)
                } else {
                    // The whole body, not a data field, is mapped onto clazz, so clazz must
                    // describe the full response.
                    val data = gson.fromJson(json, clazz)
                    ApiResult.Success(data)
                }
            } else {
                ApiResult.Error(businessCode, guestResp.msg)
            }
        } catch (e: Exception) {
            android.util.Log.e("ApiClient", "parseGuestResponse error, raw=$json", e)
            // Parse failures keep the HTTP status when one was given and use -2 otherwise.
            ApiResult.Error(if (httpCodeFallback > 0) httpCodeFallback else -2, "Parse Error: ${e.message}")
        }
    }

    /**
     * 解析服务器响应
     * 成功时解密 data 字段，再反序列化为 clazz
     */
    private fun <T> parseResponse(json: String, clazz: Class<T>): ApiResult<T> {
        return try {
            val apiResp = gson.fromJson(json, ApiResponse::class.java)
            // The envelope's isSuccess decides the outcome before anything is decrypted, and a
            // failure returns its code and msg unchanged.
            if (!apiResp.isSuccess) {
                return ApiResult.Error(apiResp.code, apiResp.msg)
            }
            // An empty data field becomes "{}", so clazz is built with its default fields.
            val plainJson = if (apiResp.data.isNotEmpty()) {
                ApiCrypto.decrypt(apiResp.data)
            } else {
                "{}"
            }
            android.util.Log.d("ApiClient", "decrypted data: $plainJson")
            if (clazz == Unit::class.java || clazz == Void::class.java) {
                @Suppress("UNCHECKED_CAST")
                ApiResult.Success(Unit as T)
            } else {
                val data = gson.fromJson(plainJson, clazz)
                ApiResult.Success(data)
            }
        } catch (e: Exception) {
            android.util.Log.e("ApiClient", "parseResponse error, raw=$json", e)
            // The code -2 keeps parse and decrypt failures apart from the -1 used for network
            // failures.
            ApiResult.Error(-2, "Parse Error: ${e.message}")
        }
    }

    private fun readResponse(conn: HttpURLConnection): String {
        // Reading responseCode sends the request. If an error status has no errorStream,
        // inputStream throws before the try below, and that exception reaches the caller's catch.
        val stream = if (conn.responseCode in 200..299) {
            conn.inputStream
        } else {
            conn.errorStream ?: conn.inputStream
        }
        // The connection is closed once the whole body has been read into memory, or the read failed.
        val text = try { stream?.bufferedReader()?.readText() ?: "" } finally { conn.disconnect() }
        return text
    }

    private fun buildUrl(path: String): String {
        val base = BASE_URL.trimEnd('/')
        val p    = if (path.startsWith("/")) path else "/$path"
        return "$base$p"
    }
}

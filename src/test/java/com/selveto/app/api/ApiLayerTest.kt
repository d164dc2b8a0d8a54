package com.selveto.app.api

import android.provider.Settings
import com.selveto.app.StandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the API layer rests on: the AES envelope, the client's code fallbacks, VIP time, the session and device id. */
@RunWith(RobolectricTestRunner::class)
class ApiLayerTest {
    @get:Rule val standIn = StandIn()
    private val app = RuntimeEnvironment.getApplication()

    /** Runs [call] against a server that answers every request with [status] and [body] (status 0: nothing listens). */
    private fun <T> answered(status: Int, body: String, call: suspend () -> T): T {
        val server = if (status == 0) null else HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val bytes = body.toByteArray()
                // -1 means no response body. A length of 0 would mean a chunked one.
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.write(bytes)
                ex.close()
            }
            start()
        }
        // With status 0, the port comes from a socket that is opened and closed at once, so
        // nothing listens there.
        val port = server?.address?.port ?: ServerSocket(0).use { it.localPort }
        System.setProperty("selveto.api.base", "http://127.0.0.1:$port")
        try {
            return runBlocking { call() }
        } finally {
            server?.stop(0)
            // Restored in finally, so a failing call does not leave later calls pointed at this
            // server.
            System.setProperty("selveto.api.base", standIn.server.baseUrl())
        }
    }

    /**
     * Throws ClassCastException on a Success, which fails the test.
     */
    private fun ApiResult<*>.code() = (this as ApiResult.Error).code

    @Test
    fun cryptoRoundTripAndServerEnvelope() {
        // Empty, short, multi-byte and multi-block texts all come back unchanged.
        for (text in listOf("", "a", "ab", "abc", "{\"msg\":\"登录成功\"}", "x".repeat(100)))
            assertEquals(text, ApiCrypto.decrypt(ApiCrypto.encrypt(text)))
        // The same text seals to a different result on each call.
        assertNotEquals(ApiCrypto.encrypt("same"), ApiCrypto.encrypt("same"))

        // The stand-in opens the app's envelope and seals its answer, which the app opens.
        val email = "sealed@example.com"
        runBlocking { ApiClient.post("/users/send-email-code", SendEmailCodeRequest(email), Unit::class.java) }
        // The code is read back from the server, so the send-code call has to come first.
        val request = RegisterByEmailRequest(email, standIn.server.lastCode(email), "pw", "dev-1")
        val data = (runBlocking { ApiClient.post("/users/register/email", request, LoginData::class.java) } as ApiResult.Success).data
        assertTrue(data.effectiveToken.isNotEmpty() && data.userId.isNotEmpty())
        // Registering the same email twice gets 409 with the server's message.
        assertEquals(ApiResult.Error(409, "该账号已注册"),
            runBlocking { ApiClient.post("/users/register/email", request, LoginData::class.java) })
        // Data that does not open is a parse error (-2), not a network error (-1).
        assertEquals(-2, answered(200, """{"code":200,"msg":"ok","data":"AAAA"}""") { ApiClient.get("/x", LoginData::class.java) }.code())
    }

    @Test
    fun clientCodeFallbacks() {
        // The JSON code wins; without one the HTTP status stands, and a body that is not JSON becomes the message.
        assertEquals(409 to "已领取过", answered(200, """{"code":409,"msg":"已领取过"}""") { ApiClient.patchPlainForCode("/users/claimVip") })
        assertEquals(429 to "slow down", answered(429, """{"msg":"slow down"}""") { ApiClient.postPlainForCode("/x", null) })
        assertEquals(503 to "busy", answered(503, "busy") { ApiClient.postPlainForCode("/x", null) })
        // postPay also keeps a body that is not JSON as the message.
        assertEquals(ApiResult.Error(502, "<html>"), answered(502, "<html>") { ApiClient.postPay(null) })
        assertEquals(ApiResult.Error(403, "no"), answered(403, """{"msg":"no"}""") { ApiClient.postPlain("/x", null, Unit::class.java) })
        assertTrue(answered(200, "{}") { ApiClient.getPlain("/x", Unit::class.java) }.isSuccess)
        // An empty body gives a message built from the status.
        assertEquals(ApiResult.Error(500, "HTTP 500"), answered(500, "") { ApiClient.getMe() })
        // getMe takes code 200 with no data as an error and keeps its msg.
        assertEquals(ApiResult.Error(200, "ok"), answered(200, """{"code":200,"msg":"ok"}""") { ApiClient.getMe() })
        // An empty data string with 401 is an error, but with 200 it is an empty node list.
        assertEquals(ApiResult.Error(401, "未登录"), answered(200, """{"code":401,"msg":"未登录","data":""}""") { ApiClient.getNodes() })
        assertEquals(ApiResult.Success(NodeListData(emptyList())), answered(200, """{"code":200,"msg":"ok","data":""}""") { ApiClient.getNodes() })
        // The guest call has no HTTP status to fall back on: an unreadable body is -2.
        assertEquals(-2, answered(200, "") { ApiClient.postGuest("/users/guest", LoginData::class.java) }.code())
        // Nothing listening is a network error (-1) on every path.
        assertEquals(-1, answered(0, "") { ApiClient.get("/x", LoginData::class.java) }.code())
        // postPlainForCode returns a (code, message) pair, so the code is first.
        assertEquals(-1, answered(0, "") { ApiClient.postPlainForCode("/x", null) }.first)
        assertEquals(-1, answered(0, "") { ApiClient.getMe() }.code())
    }

    @Test
    fun vipFollowsVipTimerInBeijingTime() {
        // UTC+8 with no daylight saving: 16:30Z becomes 00:30 the next day. Times with and without
        // milliseconds both parse.
        assertEquals(LocalDateTime.of(2024, 1, 2, 0, 30), parseUtcToBeijing("2024-01-01T16:30:00.000Z"))
        assertEquals(LocalDateTime.of(2024, 1, 1, 8, 0), parseUtcToBeijing("2024-01-01T00:00:00Z"))
        val utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val now = java.time.Instant.now()
        // Times are relative to now, so the test holds on any date. One hour either side keeps
        // clear of the boundary.
        fun session(vipTimer: String, expireAt: Long = 0) = UserSession("t", "u", "n", "n", expireAt, 0, vipTimer = vipTimer)
        assertTrue(session(utc.format(now.plusSeconds(3600))).isVip)
        assertFalse(session(utc.format(now.minusSeconds(3600))).isVip)
        // No vip_timer is no VIP, whatever the login's expiry says; an unreadable one falls back to that expiry.
        assertFalse(session("", now.epochSecond + 3600).isVip)
        assertTrue(session("soon", now.epochSecond + 3600).isVip)
        assertFalse(session("soon", now.epochSecond - 3600).isVip)
    }

    @Test
    fun sessionIsSavedClearedAndDeviceIdFallsBack() {
        val resolver = app.contentResolver
        // This ANDROID_ID is not taken. The fallback is a word, an underscore and eight different
        // digits.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val repo = ApiRepository(app)
        val fallback = repo.getDeviceIdExternal()
        assertTrue(fallback, Regex("\\w+_\\d{8}").matches(fallback) && fallback.takeLast(8).toSet().size == 8)
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "")
        // An empty ANDROID_ID also falls back. A new repository returns the same fallback, so it
        // is stored.
        assertEquals(fallback, ApiRepository(app).getDeviceIdExternal())

        assertTrue(runBlocking { repo.guestLogin() }.isSuccess)
        assertEquals(repo.session!!.token, repo.getCachedGuestToken())
        // A restart finds the session and hands its token to the client again.
        ApiClient.clearToken()
        val restarted = ApiRepository(app)
        // Compared by equality, so every field survives the save and the reload.
        assertEquals(repo.session, restarted.session)
        assertTrue(runBlocking { restarted.getUserInfo() }.isSuccess)
        // A login answer without a token is -3 and leaves the session there was.
        assertEquals(-3, answered(200, """{"code":200,"msg":"ok","userId":"u1"}""") { restarted.guestLogin() }.code())
        assertEquals(repo.session!!.token, restarted.session!!.token)

        restarted.clearSession()
        assertFalse(restarted.isLoggedIn())
        assertEquals("", restarted.getCachedGuestToken())
        // A fresh repository finds nothing, so clearing also removes the saved copy.
        assertNull(ApiRepository(app).session)
        // The client's token is dropped too: the server now answers 401.
        assertEquals(401, runBlocking { ApiClient.getMe() }.code())
        // The device id outlives the session; a usable ANDROID_ID is taken as it is.
        assertEquals(fallback, restarted.getDeviceIdExternal())
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
        assertEquals("a1b2c3d4e5f60789", restarted.getDeviceIdExternal())
    }
}

/*
 * Tests switching from a guest account to an email account, and the login form's answers, against
 * the standIn server. account creates email accounts from several device ids, writing ANDROID_ID
 * for each one and clearing each session afterwards. The switch test goes from the settings button
 * through a confirmation dialog to the login screen, then sends a code, tries a wrong code and
 * then the right one, and checks the new main screen's session. The second test fills the login
 * form with empty input, bad input, an unknown account and an account at its limits.
 */
package com.selveto.app.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selveto.app.R
import com.selveto.app.StandIn
import com.selveto.app.api.ApiClient
import com.selveto.app.api.ApiRepository
import com.selveto.app.api.ApiResult
import com.selveto.app.idleUntil
import com.selveto.app.shownDialog
import com.selveto.app.startedActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Waits for the next dialog, closes it with its positive button and gives back its message. */
internal fun answerDialog(): String {
    idleUntil { shownDialog() != null }
    val dialog = shownDialog() as AlertDialog
    // The message comes from the dialog's standard message view, so it is read before the dialog
    // is closed.
    val text = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    // Closing each dialog here means that a later call waits for a new dialog, not this one.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    return text
}

/** Settings "switch account" → email code login → main; the free VIP is claimed but grants nothing. */
@RunWith(RobolectricTestRunner::class)
class SwitchAccountTest {
    @get:Rule val standIn = StandIn()
    /**
     * Read once at construction, which runs again for each test.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Registers [email] from each of [devices] in turn (the first registers, the others log in), leaving no session. */
    private fun account(email: String, vararg devices: String) {
        devices.forEachIndexed { i, device ->
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
            val repo = ApiRepository(app)
            runBlocking {
                // Only the first pass asks for a code; the later logins reuse the last code the
                // server issued.
                if (i == 0) repo.sendEmailCode(email)
                val code = standIn.server.lastCode(email)
                if (i == 0) repo.registerByEmail(email, code, "secret1") else repo.loginByEmail(email, code)
            }
            // Clearing the session leaves the app without a login, as a first start would be.
            repo.clearSession()
        }
        // After the loop, ANDROID_ID is set to the value the screens under test then use.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun LoginActivity.sendCode(email: String): String {
        type(R.id.etRegEmail, email)
        findViewById<View>(R.id.btnSendEmailCode).performClick()
        return answerDialog()
    }

    private fun LoginActivity.logIn(code: String): String {
        type(R.id.etEmailCode, code)
        findViewById<View>(R.id.btnLogin).performClick()
        return answerDialog()
    }

    @Test
    fun switchAccountByEmailCodeClaimsFreeVip() {
        val email = "owner@example.com"
        account(email, "pc-1")
        // A guest session is made directly, so its user id can be compared after the switch.
        val guest = ApiRepository(app).also { runBlocking { it.guestLogin() } }.session!!
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.settingsView!!.findViewById<View>(R.id.btnSwitchAccount).performClick()
        (shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val login = startedActivity(LoginActivity::class.java)

        assertEquals("验证码已发送", login.sendCode(email))
        val code = standIn.server.lastCode(email)
        // A wrong code is made by adding one and wrapping at 1,000,000, keeping six digits: 999999
        // becomes 000000.
        assertEquals("验证码错误", login.logIn("%06d".format((code.toInt() + 1) % 1_000_000)))
        assertEquals("登录成功", login.logIn(code))
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val switched = startedActivity(MainActivity::class.java).viewModel.apiRepository.session!!
        assertEquals(email, switched.email)
        // The switched session belongs to the email account, not to the guest.
        assertTrue(switched.userId != guest.userId)
        // The stand-in records the claim and grants nothing.
        idleUntil { (runBlocking { ApiClient.getMe() } as ApiResult.Success).data.alreadyFreeVip }
        // The server has recorded the free-VIP claim, but vipTimer stays empty, so no time was
        // granted.
        assertEquals("", (runBlocking { ApiClient.getMe() } as ApiResult.Success).data.vipTimer)
    }

    @Test
    fun loginFormValidationAndServerAnswers() {
        // Three devices are logged in, so this device is one more than the account already holds.
        account("full@example.com", "pc-1", "pc-2", "pc-3")
        // The login screen is opened as if by a switch from settings.
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(app, LoginActivity::class.java).putExtra("from_switch", true)).setup().get()
        // Empty input is ignored; a bad address is refused before anything is sent.
        login.findViewById<View>(R.id.btnSendEmailCode).performClick()
        login.findViewById<View>(R.id.btnLogin).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Neither empty press opened a dialog.
        assertNull(shownDialog())
        assertEquals("邮箱格式错误", login.sendCode("not-an-email"))
        // The email field still holds the bad address, so login is refused before any code is
        // checked.
        assertEquals("请输入正确的邮箱", login.logIn("123456"))

        assertEquals("验证码已发送", login.sendCode("nobody@example.com"))
        // An unknown address still gets a code, but logging in with it is refused.
        assertEquals("账号不存在，请先绑定邮箱！", login.logIn(standIn.server.lastCode("nobody@example.com")))
        // This extra send, after the one made in account, brings the address to the server's send
        // limit.
        runBlocking { ApiRepository(app).sendVerifyCodePlain("full@example.com") }
        assertEquals("已达到发送上限！", login.sendCode("full@example.com"))
        // The code is right, but the account already has the most devices the server allows.
        assertEquals("当前账号已达到登录设备上限，请删除设备后再登录！", login.logIn(standIn.server.lastCode("full@example.com")))
    }
}

/*
 * Drives the account screens under Robolectric against standIn.server: email and phone binding,
 * the login device list, the about and help pages, password change, and two utility screens. Each
 * test first saves a session through ApiRepository, then opens a screen from the settings tab or
 * builds it directly. It fills fields, clicks, and reads the message dialog each action shows with
 * answer, or uses noAnswer to check that none appeared. call and bindElsewhere act as a second
 * client on another device, changing server state behind the screen to reach the refusal paths.
 */
package com.selveto.app.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selveto.app.R
import com.selveto.app.StandIn
import com.selveto.app.api.ApiRepository
import com.selveto.app.api.ApiResult
import com.selveto.app.idleUntil
import com.selveto.app.shownDialog
import com.selveto.app.startedActivity
import com.selveto.app.texts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The account screens opened from the settings tab (or by intent where the menu is hidden). */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule val standIn = StandIn()
    /**
     * A getter, so each use reads the Application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A guest session made by the app's own login call, then the main screen on its settings tab. */
    private fun mainOnSettings(): MainActivity {
        // The session is saved before MainActivity is built, so the screen starts logged in as
        // that guest.
        runBlocking { ApiRepository(app).guestLogin() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the loaded session's registerDevice, which the tests use as this device's name
        // on the server.
        idleUntil { main.viewModel.getSession()?.registerDevice?.isNotEmpty() == true }
        main.findViewById<View>(R.id.tabSettings).performClick()
        return main
    }

    private fun <T : Activity> openFrom(main: MainActivity, menu: Int, type: Class<T>): T {
        // Clicks the menu entry in the settings view; startedActivity then checks the started
        // class and builds that activity.
        main.settingsView!!.findViewById<View>(menu).performClick()
        return startedActivity(type)
    }

    private fun <T : Activity> startWithSession(type: Class<T>): T {
        runBlocking { ApiRepository(app).guestLogin() }
        return Robolectric.buildActivity(type).setup().get()
    }

    /** Waits for the next message dialog, closes it with its button and gives back what it said. */
    private fun answer(): String {
        // Returns only the dialog's first visible text, which the tests compare with the expected
        // message.
        idleUntil { shownDialog() != null }
        val dialog = shownDialog() as AlertDialog
        val said = texts(dialog.window!!.decorView).first()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the dismissal and any follow-up work run, so the next step sees no stale dialog.
        shadowOf(Looper.getMainLooper()).idle()
        return said
    }

    private fun noAnswer() {
        // Runs queued work first, so any dialog an action would show is up before the check. A
        // dialog closed earlier does not count, since shownDialog ignores dialogs that are not
        // showing.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shownDialog())
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** A plain call to the stand-in, as another client on [device] makes it. */
    private fun call(path: String, body: String, device: String, token: String? = null): JsonObject {
        // Goes straight to the server rather than through ApiClient, and the device header names
        // the device making the request.
        val c = URL(standIn.server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("device", device)
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toByteArray()) }
        // HttpURLConnection's inputStream throws for error statuses, so their body is read from
        // errorStream; either body must parse as a JSON object.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JsonParser.parseString(stream.bufferedReader().readText()).asJsonObject
    }

    private fun bindElsewhere(email: String, token: String, device: String) {
        // Asks for a code of type bound, then binds with the last code the server issued for that
        // address.
        call("/code/sendVerifyCode", """{"email":"$email","code_type":"bound"}""", device)
        call("/bound/email", """{"email":"$email","code":"${standIn.server.lastCode(email)}"}""", device, token)
    }

    @Test
    fun bindEmailFromSettingsShowsItInAccountView() {
        val main = mainOnSettings()
        val settings = main.settingsView!!
        assertTrue(settings.findViewById<View>(R.id.menuBindEmail).isShown)
        val bind = openFrom(main, R.id.menuBindEmail, BindEmailActivity::class.java)
        // The screen trims the surrounding spaces, since the code is later looked up under the
        // bare address.
        bind.type(R.id.etEmail, " alice@example.com ")
        bind.click(R.id.btnSendCode)
        assertEquals("验证码已发送！", answer())
        // Once a code is sent, the address field is locked.
        assertFalse(bind.findViewById<View>(R.id.etEmail).isEnabled)
        bind.type(R.id.etCode, standIn.server.lastCode("alice@example.com"))
        bind.click(R.id.btnSubmit)
        assertEquals("绑定成功！", answer())
        assertTrue(bind.isFinishing)
        // This is the request main made when it opened the bind screen. Passing the bind screen's
        // result back lets main refresh its settings view.
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, shadowOf(bind).resultCode, shadowOf(bind).resultIntent)
        // The bound address shows masked, and the bind entry disappears.
        idleUntil { settings.findViewById<TextView>(R.id.tvUserEmail).text == "ali***@example.com" }
        assertFalse(settings.findViewById<View>(R.id.menuBindEmail).isShown)
    }

    @Test
    fun bindEmailFormRulesAndServerRefusals() {
        val taken = "taken@example.com"
        // Another guest on other-phone binds the address first, using the token from its own guest
        // login.
        bindElsewhere(taken, call("/users/guest", "{}", "other-phone").get("encrypted_token").asString, "other-phone")
        val bind = startWithSession(BindEmailActivity::class.java)
        // With the email field empty, the click shows nothing.
        bind.click(R.id.btnSendCode)
        noAnswer()
        bind.type(R.id.etEmail, "not-an-email")
        bind.click(R.id.btnSendCode)
        assertEquals("请输入正确邮箱", answer())
        // The other account asked for a code to this address a moment ago: the server refuses another.
        bind.type(R.id.etEmail, taken)
        bind.click(R.id.btnSendCode)
        assertEquals("已达到发送上限！", answer())
        // The refusal leaves the send button usable.
        assertTrue(bind.findViewById<View>(R.id.btnSendCode).isEnabled)
        bind.click(R.id.btnSubmit)
        noAnswer()
        // With a valid code for the address, the refusal now comes from another account already
        // holding it.
        bind.type(R.id.etCode, standIn.server.lastCode(taken))
        bind.click(R.id.btnSubmit)
        assertEquals("该邮箱已被其他账号绑定", answer())
        // A refused submit keeps the form open and the button enabled.
        assertTrue(bind.findViewById<View>(R.id.btnSubmit).isEnabled)
        assertFalse(bind.isFinishing)
    }

    @Test
    fun deviceManagerListsAndRemovesLoginDevices() {
        val main = mainOnSettings()
        val session = main.viewModel.getSession()!!
        val email = "owner@example.com"
        // Binds an email to this guest from its own registered device, so other devices can log
        // into the account.
        bindElsewhere(email, session.token, session.registerDevice)
        // One login code, sent once, serves both device logins below.
        call("/code/sendVerifyCode", """{"email":"$email","code_type":"login"}""", "second-phone")
        for (device in listOf("second-phone", "third-phone"))
            call("/users/login/email", """{"email":"$email","code":"${standIn.server.lastCode(email)}"}""", device)
        val manager = openFrom(main, R.id.menuDeviceManager, DeviceManagerActivity::class.java)
        val list = manager.findViewById<RecyclerView>(R.id.rvDevices)
        fun rows(): List<List<String>> {
            // Measuring and laying out the list by hand makes the RecyclerView bind its rows so
            // their texts can be read.
            list.measure(0, 0)
            list.layout(0, 0, 480, 800)
            return (0 until list.childCount).map { texts(list.getChildAt(it)) }
        }
        idleUntil { rows().size == 3 }
        // Row 0 is this device, with its local label and a remove button; row 2 is third-phone.
        assertEquals(listOf(session.registerDevice, "本机", "移除"), rows()[0])
        assertEquals(listOf("third-phone", "移除"), rows()[2])
        fun remove(row: Int) = list.getChildAt(row).findViewById<View>(R.id.btnLift).performClick()
        // third-phone is signed out elsewhere while the list still shows it
        call("/bound/lift", """{"device":"third-phone"}""", "second-phone", session.token)
        // Removing the stale row is refused and leaves the rows unchanged, so indices 0 and 1
        // still point at the same devices.
        remove(2)
        assertEquals("设备不在登录列表中", answer())
        // The current device cannot remove itself.
        remove(0)
        assertEquals("无法移除当前设备", answer())
        // Removing second-phone succeeds, and the list reloads with this device alone.
        remove(1)
        assertEquals("下线成功", answer())
        idleUntil { rows() == listOf(listOf(session.registerDevice, "本机", "移除")) }
    }

    /**
     * Searches depth-first and returns the first WebView under view, or null if there is none.
     */
    private fun webOf(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webOf(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aboutScreenOpensItsPagesAndGoesBack() {
        val about = openFrom(mainOnSettings(), R.id.menuAbout, AboutActivity::class.java)
        // Maps each menu item to the URL string its page should load.
        val pages = mapOf(R.id.menuRate to R.string.about_rate_url, R.id.menuPrivacy to R.string.about_privacy_url,
            R.id.menuTerms to R.string.about_terms_url)
        for ((item, url) in pages) {
            about.click(item)
            val dialog = shownDialog() as AlertDialog
            // The dialog shows the item's own label and loads the item's URL in a WebView inside
            // it.
            assertTrue(texts(dialog.window!!.decorView).contains(about.findViewById<TextView>(item).text.toString()))
            assertEquals(about.getString(url), shadowOf(webOf(dialog.window!!.decorView)).lastLoadedUrl)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Closing with the positive button leaves no dialog showing before the next item.
            noAnswer()
        }
        about.click(R.id.btnBack)
        assertTrue(about.isFinishing)
    }

    @Test
    fun helpOpensFromSettingsAndFromHome() {
        val main = mainOnSettings()
        val fromSettings = openFrom(main, R.id.menuHelp, HelpActivity::class.java)
        assertEquals(app.getString(R.string.help_url), shadowOf(fromSettings.findViewById<WebView>(R.id.webHelp)).lastLoadedUrl)
        fromSettings.click(R.id.btnBack)
        assertTrue(fromSettings.isFinishing)
        // The home tab's help button opens the same screen, and startedActivity checks its class.
        main.homeView!!.findViewById<View>(R.id.btnHelp).performClick()
        startedActivity(HelpActivity::class.java)
    }

    @Test
    fun bindPhoneScreenSendsCodeAndBinds() {
        val bind = startWithSession(BindPhoneActivity::class.java)
        val phone = "13812345678"
        bind.type(R.id.phoneInput, phone)
        bind.click(R.id.sendCodeButton)
        assertEquals("发送成功", answer())
        val send = bind.findViewById<TextView>(R.id.sendCodeButton)
        // While the countdown runs, the send button stays disabled.
        assertFalse(send.isEnabled)
        // 61 seconds of clock runs the countdown past its end, which restores the label and
        // enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取验证码" to true, send.text to send.isEnabled)
        // The countdown is over on the phone, but the server still counts its minute.
        bind.click(R.id.sendCodeButton)
        assertEquals("发送失败", answer())
        // A wrong code is refused, and the screen stays open.
        bind.type(R.id.codeInput, "0")
        bind.click(R.id.submitButton)
        assertEquals("绑定失败", answer())
        bind.type(R.id.codeInput, standIn.server.lastCode(phone))
        bind.click(R.id.submitButton)
        assertEquals("绑定成功！", answer())
        assertTrue(bind.isFinishing)
        // The server now holds the number on this account.
        val me = runBlocking { ApiRepository(app).getUserInfo() } as ApiResult.Success
        assertEquals(phone, me.data.phone)
    }

    @Test
    fun bindPhoneFormRules() {
        val bind = startWithSession(BindPhoneActivity::class.java)
        bind.click(R.id.sendCodeButton)
        noAnswer()
        // Six digits is not a valid phone number.
        bind.type(R.id.phoneInput, "138123")
        bind.click(R.id.sendCodeButton)
        assertEquals("请输入正确的手机号", answer())
        // With no code entered, submit shows nothing.
        bind.click(R.id.submitButton)
        noAnswer()
        bind.click(R.id.btnBack)
        assertTrue(bind.isFinishing)
    }

    /**
     * Fills all three fields, submits, and returns the message shown.
     */
    private fun ChangePasswordActivity.submit(old: String, new: String, confirm: String): String {
        type(R.id.etOldPassword, old)
        type(R.id.etNewPassword, new)
        type(R.id.etConfirmPassword, confirm)
        click(R.id.btnSubmit)
        return answer()
    }

    @Test
    fun changePasswordScreenChangesIt() {
        val repo = ApiRepository(app)
        val email = "pw@example.com"
        // Registers an email account with a password; this saves the session that the screen built
        // below uses.
        runBlocking {
            repo.sendEmailCode(email)
            repo.registerByEmail(email, standIn.server.lastCode(email), "oldpass1")
        }
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        assertEquals("密码修改成功，请重新登录", change.submit("oldpass1", "newpass1", "newpass1"))
        assertTrue(change.isFinishing)
        // A successful change logs out, so a fresh repository finds no session.
        assertFalse(ApiRepository(app).isLoggedIn())
        // The new password now logs in.
        assertTrue(runBlocking { repo.login(email, "newpass1") } is ApiResult.Success)
    }

    @Test
    fun changePasswordFormRules() {
        val change = startWithSession(ChangePasswordActivity::class.java)
        // These form rules are checked on the phone, each with its own message: an empty field,
        // two entries that differ, and fewer than six characters.
        assertEquals("请填写所有字段", change.submit("oldpass1", "", "newpass1"))
        assertEquals("两次密码不一致", change.submit("oldpass1", "newpass1", "newpass2"))
        assertEquals("密码至少6位", change.submit("oldpass1", "12345", "12345"))
        // A guest has no password: the server refuses, the form stays usable.
        assertEquals("原密码错误", change.submit("oldpass1", "123456", "123456"))
        assertTrue(change.findViewById<View>(R.id.btnSubmit).isEnabled)
    }

    @Test
    fun clickTestAndServerConfigScreens() {
        val test = Robolectric.buildActivity(TestClickActivity::class.java).setup().get()
        // The content view's first child holds the group of buttons as its own first child.
        val buttons = (test.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        // The button at index 1 shows a toast naming round 0.
        buttons.getChildAt(1).performClick()
        assertEquals("✅ 点击成功！\n第0轮：纯净模式（无任何配置）", ShadowToast.getTextOfLatestToast())
        // The button at index 5 starts MainActivity.
        buttons.getChildAt(5).performClick()
        startedActivity(MainActivity::class.java)
        // ServerConfigActivity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(ServerConfigActivity::class.java).setup().get().isFinishing)
    }
}

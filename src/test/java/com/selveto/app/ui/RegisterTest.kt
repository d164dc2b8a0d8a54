/*
 * Tests the register screen against the standIn server. The email path first asks for a code, then
 * registers with the code the server last issued; after that the screen finishes and the session
 * holds the new email. A list of bad forms is checked in turn, each one closing its dialog before
 * the next. The phone tab switches the visible form, checks the number, and answers sending and
 * registering with the same toast.
 */
package com.selveto.app.ui

import android.view.View
import android.widget.EditText
import com.selveto.app.R
import com.selveto.app.StandIn
import com.selveto.app.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Registering by email (send code, register), the form's checks, and the phone tab that is not open. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @get:Rule val standIn = StandIn()
    /**
     * The screen is built on first use and then kept, so every step of a test acts on the same
     * activity.
     */
    private val screen by lazy { Robolectric.buildActivity(RegisterActivity::class.java).setup().get() }

    /**
     * Every call sets all four fields; the confirmation copies the password unless a different one
     * is given.
     */
    private fun fill(email: String, code: String, password: String, confirm: String = password) {
        mapOf(R.id.etRegEmail to email, R.id.etEmailCode to code, R.id.etRegPassword to password,
            R.id.etRegPassword2 to confirm).forEach { (id, text) -> screen.findViewById<EditText>(id).setText(text) }
    }

    private fun click(id: Int) = screen.findViewById<View>(id).performClick()

    @Test
    fun registerByEmail() {
        val email = "new@example.com"
        fill(email, "", "secret1")
        click(R.id.btnSendEmailCode)
        assertEquals("发送成功", answerDialog())
        // The form is refilled with the code the server last sent to this address.
        fill(email, standIn.server.lastCode(email), "secret1")
        click(R.id.btnRegister)
        idleUntil { screen.isFinishing }
        assertEquals("✅ 注册成功", ShadowToast.getTextOfLatestToast())
        // The session now holds what the server keeps for the new account.
        assertEquals(email, screen.viewModel.apiRepository.session!!.email)
    }

    @Test
    fun formChecksAndServerRefusals() {
        // The address is checked before any code is sent.
        fill("bad", "", "secret1")
        click(R.id.btnSendEmailCode)
        assertEquals("邮箱格式错误", answerDialog())
        for ((form, message) in listOf(
            listOf("a@example.com", "1", "12345") to "密码长度至少 6 位",
            listOf("a@example.com", "1", "secret1", "secret2") to "两次输入的密码不一致",
            listOf("bad", "1", "secret1") to "请输入有效邮箱地址",
            listOf("a@example.com", "", "secret1") to "请输入验证码",
            listOf("a@example.com", "000000", "secret1") to "验证码错误",
        )) {
            // A form without a fourth entry reuses its password as the confirmation.
            fill(form[0], form[1], form[2], form.getOrElse(3) { form[2] })
            click(R.id.btnRegister)
            assertEquals(message, answerDialog())
        }

        // The phone tab shows its form, checks the number, and says phone sign-up is not open.
        click(R.id.tabPhone)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutPhone).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutEmail).visibility)
        click(R.id.btnSendPhoneCode)
        assertEquals("请输入有效手机号", answerDialog())
        screen.findViewById<EditText>(R.id.etRegPhone).setText("13800138000")
        click(R.id.btnSendPhoneCode)
        assertEquals("⚠️ 手机号注册暂未开放", ShadowToast.getTextOfLatestToast())
        // The toast record is cleared, so the next check proves that pressing register shows the
        // toast again.
        ShadowToast.reset()
        click(R.id.btnRegister)
        assertEquals("⚠️ 手机号注册暂未开放", ShadowToast.getTextOfLatestToast())
        // No code was sent to the phone, and the screen stays open.
        assertTrue(standIn.server.lastCode("13800138000") == null && !screen.isFinishing)
    }
}

/*
 * Covers the main screen under Robolectric against the server held by the standIn rule. The first
 * tests start from the login screen as a user would, and the later ones build the screens or
 * helpers directly. start and settledStart bring up a signed-in main screen, payForVip turns the
 * guest into a paying account, and otherDevice sends raw HTTP calls as a second phone would. Each
 * test then drives views by id and checks the shared preferences, the view model's state and the
 * started intents.
 */
package com.selveto.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.ApiStandInServer
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.net.HttpURLConnection
import java.net.URL

/** The main screen's own jobs, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val standIn = StandIn()
    /**
     * Read through a getter each time, so every use sees the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A start as the user makes it: the launcher screen, then the main screen it opens ([beforeMain] runs between). */
    private fun start(beforeMain: () -> Unit = {}): MainActivity {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The main screen's intent is peeked and not taken, so that startedActivity can still
        // build the activity from it after beforeMain runs.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        beforeMain()
        return startedActivity(MainActivity::class.java)
    }

    /** A first start, settled: the guest's user and nodes are loaded. */
    private fun settledStart(beforeMain: () -> Unit = {}) = start(beforeMain).also { main ->
        idleUntil { main.viewModel.userState.value!!.isNotEmpty() && main.viewModel.getSession()!!.registerDevice.isNotEmpty() }
        // The welcome dialog of a first start is closed here, so that later shownDialog calls see
        // only the dialogs a test opens.
        shownDialog()?.dismiss()
    }

    private fun payForVip() {
        // A fresh repository shares the stored session, so the payment is made for the signed-in
        // guest on a quarterly plan.
        val trade = runBlocking { ApiRepository(app).createPayment("40.00", "quarter", "wxpay") }
        // The cast fails the test if the payment call did not succeed, and markPaid must report
        // that it found the trade number.
        assertTrue(standIn.server.markPaid((trade as ApiResult.Success).data.data.tradeNo))
    }

    private fun MainActivity.tab(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * A RecyclerView makes no child views until it is laid out, so it is measured and laid out
     * 4000 pixels tall to create every row at once.
     */
    private fun MainActivity.rows() = findViewById<RecyclerView>(R.id.rvNodes).let { rv ->
        rv.measure(0, 0); rv.layout(0, 0, 480, 4000)
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    @Test
    fun returningStartSkipsLoginAndRefreshesUserNodesAndCountdown() {
        settledStart()
        payForVip()  // the account was renewed since
        // With a stored session, the login screen finishes at once and starts the main screen.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.isFinishing)
        // The default of true makes a missing extra fail too, so the extra must be present and
        // false to skip the welcome.
        assertFalse(shadowOf(app).peekNextStartedActivity().getBooleanExtra("show_welcome", true))
        val main = startedActivity(MainActivity::class.java)
        // The badge shows once the refreshed user carries the VIP bought above, which proves that
        // the stored user was not reused as it was.
        idleUntil { main.viewModel.userState.value!!.isNotEmpty() && main.findViewById<View>(R.id.tvVipBadge).visibility == View.VISIBLE }
        assertEquals("去续费", main.text(R.id.btnRenew))
        assertTrue(main.viewModel.vipCountdownJob!!.isActive)
        assertEquals(null, shownDialog())
    }

    @Test
    fun expiredSessionSendsUserBackToLogin() {
        settledStart()
        standIn.server.stop()  // a server that no longer knows the stored token
        // The new server has no record of the stored token, so the main screen's first call with
        // that token is refused.
        standIn.server = ApiStandInServer.start(0)
        System.setProperty("selveto.api.base", standIn.server.baseUrl())
        val main = start()
        idleUntil { main.isFinishing }
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login screen is opened with from_switch set, and the session is cleared before the
        // main screen finishes.
        assertTrue(login.getBooleanExtra("from_switch", false))
        assertFalse(main.viewModel.isLoggedIn())
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
    }

    /** A call from the account's other device, as its app makes it; gives back the answer. */
    private fun otherDevice(path: String, body: String, token: String = ""): String {
        val c = URL(standIn.server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // A device header different from the app's lets the server tell this phone from the one
        // under test.
        c.setRequestProperty("device", "other-phone")
        c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write(body.toByteArray()) }
        // getInputStream throws for an error status, so a refused call fails the test here.
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun deviceLiftedByAnotherSessionIsKicked() {
        val repo = settledStart().viewModel.apiRepository
        val email = "kim@example.com"
        runBlocking {
            // The guest account gets the email bound, and then a login code is requested for that
            // address.
            repo.sendVerifyCodePlain(email, "bound")
            repo.bindEmailPlain(email, standIn.server.lastCode(email))
            repo.sendVerifyCodePlain(email, "login")
        }
        // The second phone logs into the same account with the code the server last issued.
        val login = otherDevice("/users/login/email", """{"email":"$email","code":"${standIn.server.lastCode(email)}"}""")
        // Pulls the token out of the JSON answer, allowing word characters only.
        val token = Regex("\"encrypted_token\":\"(\\w+)\"").find(login)!!.groupValues[1]
        // The app's own device id is lifted through the second phone's session.
        otherDevice("/bound/lift", """{"device":"${repo.getDeviceIdExternal()}"}""", token)
        val main = start()
        // On its next start the main screen finds the device lifted, marks it kicked and logs out,
        // and the device-manager menu is then hidden.
        idleUntil { main.viewModel.deviceKicked.value == true && main.viewModel.loggedInState.value == false }
        assertEquals(View.GONE, main.findViewById<View>(R.id.menuDeviceManager).visibility)
    }

    @Test
    fun vipSelectsNodesAndRefreshReloadsThem() {
        // The payment is made before the main screen is built, so the first load already sees a
        // VIP account.
        val main = settledStart { payForVip() }
        idleUntil { main.viewModel.getSession()!!.isVip }
        main.tab(R.id.tabNodes)
        val rows = main.rows()
        assertEquals(10, rows.size)  // smart selection, then 5 nodes under the flags of their 4 regions
        // Row 1 is the header of the first region, showing its flag, two spaces and its name.
        assertEquals(listOf("🇯🇵  日本"), texts(rows[1]))
        // Only header rows hold the two-space gap, so this counts the regions.
        assertEquals(4, rows.count { texts(it).single().contains("  ") })
        rows[2].findViewById<View>(R.id.layoutItem).performClick()  // the first node of the first region
        // Picking a node stores its id under selected_config_id; node 1 is the first node of the
        // first region.
        assertEquals("1", main.viewModel.configStore.getPrefs().getString("selected_config_id", null))
        assertEquals("日本", main.text(R.id.tvNodeName))
        assertTrue(main.homeView!!.isShown)
        // A new main screen reads the stored id back, so the choice outlives the activity.
        assertEquals("日本", Robolectric.buildActivity(MainActivity::class.java).setup().get().text(R.id.tvNodeName))  // kept for the next start
        main.tab(R.id.tabNodes)
        assertEquals(View.VISIBLE, main.rows()[2].findViewById<View>(R.id.ivCheck).visibility)
        main.rows()[0].findViewById<View>(R.id.layoutItem).performClick()  // smart selection
        // Smart selection is stored as id "-1".
        assertEquals("-1", main.viewModel.configStore.getPrefs().getString("selected_config_id", null))
        assertEquals("智能选择", main.text(R.id.tvNodeName))

        val refresh = main.findViewById<View>(R.id.btnRefreshNodes)
        val before = main.viewModel.userState.value
        val store = main.viewModel.configStore
        // A copy of a stored node with the new id 99 is written, so the refresh has a node to
        // drop.
        store.upsertConfig(config.ConfigItem.withIdAndName(store.getConfigs().first(), "99", "dropped"))  // a node the server no longer lists
        refresh.performClick()
        // The button is disabled at once, so repeated taps cannot start overlapping refreshes.
        assertFalse(refresh.isEnabled)
        // The check is by identity, so it waits for a new user object, not for an equal one.
        idleUntil { main.viewModel.userState.value !== before }
        // The button is checked only after five seconds of main-looper time, so enabling it again
        // need not follow the reload at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(refresh.isEnabled)
        // The refresh replaces the stored nodes with the server's list, so node 99 is gone.
        assertTrue(store.getConfigs().none { it.id == "99" })
    }

    @Test
    fun nonVipNodeRowsOfferVip() {
        val main = settledStart()
        main.tab(R.id.tabNodes)
        val node = main.rows()[2].findViewById<View>(R.id.layoutItem)
        // For a non-VIP account, locked rows are drawn at 45% opacity and still take clicks.
        assertEquals(0.45f, node.alpha)
        node.performClick()
        val dialog = shownDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("该节点为会员专属，升级会员后即可使用全部节点。"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog's positive button leads to the VIP screen, and the selection stays on smart
        // selection ("-1").
        assertEquals(VipActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("-1", main.viewModel.selectedConfigState.value!!.id)
    }

    @Test
    fun settingsTabShowsTheAccount() {
        val main = settledStart()
        main.tab(R.id.tabSettings)
        assertTrue(main.text(R.id.tvUserEmail).matches(Regex("ID: \\d+")))
        // Without VIP, the expiry shows "--" in white, the badge is hidden and the button offers a
        // top-up.
        assertEquals("有效期至: --", main.text(R.id.tvVipExpiry))
        assertEquals(Color.WHITE, main.findViewById<TextView>(R.id.tvVipExpiry).currentTextColor)
        assertFalse(main.findViewById<View>(R.id.tvVipBadge).isShown)
        assertEquals("去充值", main.text(R.id.btnRenew))
        assertTrue(main.findViewById<View>(R.id.menuBindEmail).isShown)
        assertTrue(main.findViewById<View>(R.id.menuDeviceManager).isShown)

        payForVip()
        main.tab(R.id.tabNodes)
        // Refreshing the nodes also reloads the user, which picks up the payment made just above.
        main.findViewById<View>(R.id.btnRefreshNodes).performClick()
        main.tab(R.id.tabSettings)
        idleUntil { main.findViewById<View>(R.id.tvVipBadge).isShown }
        // The quarterly plan runs 90 days, and the date is taken in the Asia/Shanghai zone so that
        // it matches the server's date near midnight.
        val until = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(90)
        assertEquals("有效期至：$until", main.text(R.id.tvVipExpiry))
        assertEquals(Color.parseColor("#FFD700"), main.findViewById<TextView>(R.id.tvVipExpiry).currentTextColor)
        assertEquals("去续费", main.text(R.id.btnRenew))
    }

    @Test
    fun accountViewMasksPhoneAndEmail() {
        val main = settledStart()
        val repo = main.viewModel.apiRepository
        // Each bind runs before getUserInfo stores the new user, and the account view is then
        // redrawn by hand to read its label.
        fun shown(bind: suspend () -> Unit) = runBlocking { bind(); repo.getUserInfo() }
            .let { main.refreshAccountView(main.settingsView!!); main.text(R.id.tvUserEmail) }
        fun phone(p: String): suspend () -> Unit = { repo.sendPhoneCodeForBind(p); repo.bindPhone(p, standIn.server.lastCode(p), "") }
        // An email keeps its first two characters and its domain; the part between is shown as
        // four asterisks.
        assertEquals("ab****@x.cn", shown { repo.sendVerifyCodePlain("ab@x.cn", "bound"); repo.bindEmailPlain("ab@x.cn", standIn.server.lastCode("ab@x.cn")) })
        // Once an email is bound, its menu entry is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.menuBindEmail).visibility)
        assertEquals("123456", shown(phone("123456")))  // a phone number wins; a short one is shown whole
        // An 11-digit number keeps its first three and last three digits around four asterisks:
        // 13812345678 gives 138****678.
        assertEquals("138****678", shown(phone("13812345678")))
    }

    @Test
    fun importedLinkIsStoredAndDeletedThroughTheDialog() {
        val main = settledStart()
        val store = main.viewModel.configStore
        val stored = store.getConfigs().size
        // Links are taken from an intent's data when there is one, and from the clipboard when the
        // intent is null.
        main.viewModel.parseClipboard(Intent(Intent.ACTION_VIEW, Uri.parse("vless://u-1@127.0.0.1:443?type=tcp#mine")))
        // The clipboard text has a space before it and a newline after it, and is still accepted.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", " vless://u-2@127.0.0.1:444#copied\n"))
        main.viewModel.parseClipboard(null)
        // A link with no host is rejected, so only two nodes are added.
        main.viewModel.parseClipboard(Intent(Intent.ACTION_VIEW, Uri.parse("vless://@nohost")))
        assertEquals(stored + 2, store.getConfigs().size)
        val mine = store.getConfigs().single { it.name == "mine" }
        // The node to delete is selected first, so the test also shows where the selection goes
        // after it is deleted.
        main.viewModel.selectNode(mine)
        DeleteNodeDialog(main).invoke(mine)
        (shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the node from the clipboard remains after the nodes that were stored before.
        assertEquals(listOf("copied"), store.getConfigs().drop(stored).map { it.name })
        assertEquals("-1", main.viewModel.selectedConfigState.value!!.id)  // the deleted selection falls back
    }

    @Test
    fun backClosesTheSheetElseMinimisesWithItsGuard() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sheet = BottomNoticeDialog.BottomSheetView(main)
        (main.window.decorView as ViewGroup).addView(sheet)
        main.onBackPressedDispatcher.onBackPressed()
        // The sheet leaves its parent only after its closing animation, so 500 ms of looper time
        // is run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(null, sheet.parent)
        val shadow = shadowOf(main)
        // The shadow's flag is reset through reflection, so that a second move to the back can be
        // seen.
        val moved = shadow.javaClass.getDeclaredField("isTaskMovedToBack").apply { isAccessible = true }
        assertFalse(shadow.isTaskMovedToBack)
        main.onBackPressedDispatcher.onBackPressed()
        // With no sheet open, a back press sends the task to the back instead of finishing the
        // activity.
        assertTrue(shadow.isTaskMovedToBack)
        moved.set(shadow, false)
        main.onBackPressedDispatcher.onBackPressed()  // the press right after is guarded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // After two seconds the guard has lapsed, so the next press moves the task back again.
        assertFalse(shadow.isTaskMovedToBack)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadow.isTaskMovedToBack)
    }

    @Test
    fun configStoreUpsertsByIdAndDeletes() {
        // Builds the settings class on its own, outside any activity, to test the node store
        // directly.
        val store = sms.SmsSettings(app)
        val a = config.ConfigItem.withIdAndName(config.VlessParser.parse("vless://u@h:1#a")!!, "7", "a")
        store.upsertConfig(a)
        store.upsertConfig(config.ConfigItem.withIdAndName(a, "8", "b"))
        // Replacing id 7 keeps its place before id 8, so the order stays a2, b.
        store.upsertConfig(config.ConfigItem.withIdAndName(a, "7", "a2"))  // same id: replaced in place
        assertEquals(listOf("a2", "b"), store.getConfigs().map { it.name })
        // Removing an id that is not stored (9) changes nothing.
        store.removeConfig("9")
        store.removeConfig("7")
        assertEquals(listOf("b"), store.getConfigs().map { it.name })
    }

    @Test
    fun speedAndRegionLabels() {
        assertEquals("1023B/s", MainActivity.formatSpeed(1023))
        // Below 1024 the speed is shown in bytes; from 1024 up it is shown in KB.
        assertEquals("1KB/s", MainActivity.formatSpeed(1024))
        // 1536 bytes is 1.5 KB, shown as 2KB/s, so KB values are rounded to whole numbers.
        assertEquals("2KB/s", MainActivity.formatSpeed(1536))
        // 1572864 is 1.5 × 1048576, so MB keeps one decimal place.
        assertEquals("1.5MB/s", MainActivity.formatSpeed(1572864))
        assertEquals("\uD83C\uDDEF\uD83C\uDDF5", NodeAdapter.flagEmoji("jp"))
        // Codes that are not two letters (OTHER, j1 and the empty code) get no flag.
        assertEquals("", NodeAdapter.flagEmoji("OTHER") + NodeAdapter.flagEmoji("j1") + NodeAdapter.flagEmoji(""))
        assertEquals("日本", NodeAdapter.regionName("jp"))
        // A code with no known name is shown as it is.
        assertEquals("OTHER", NodeAdapter.regionName("OTHER"))
    }
}

/*
 * Robolectric tests that walk a user from LoginActivity through MainActivity's settings tab into
 * VipActivity, then drive plan choice, payment and its outcome against standIn.server.
 * openVipScreen sets `main` and must run before anything that reads it; every wait goes through
 * idleUntil, which lets looper work and server replies land between checks. A purchase only
 * finishes VipActivity with RESULT_OK after the test marks the pending trade paid on the server,
 * and the first test then feeds that result back to MainActivity to check the account views. The
 * last two tests cover a failed plan load and the layout and price text of plan cards.
 */
package com.selveto.app.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selveto.app.R
import com.selveto.app.StandIn
import com.selveto.app.api.ProductItem
import com.selveto.app.api.parseUtcToBeijing
import com.selveto.app.idleUntil
import com.selveto.app.shownDialog
import com.selveto.app.startedActivity
import com.selveto.app.texts
import java.time.Duration
import java.time.LocalDateTime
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
import org.robolectric.annotation.Config

/** The VIP screen from the settings tab's renew button: plans, payment, "I have paid", the result. */
@RunWith(RobolectricTestRunner::class)
class VipPurchaseTest {
    @get:Rule val standIn = StandIn()

    /**
     * A getter, so each use fetches the ShadowApplication of the application Robolectric has set
     * up for the running test.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Set only by openVipScreen; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    /** Guest login, then the settings tab's renew button ([beforeRenew] runs just before the tap). */
    private fun openVipScreen(beforeRenew: () -> Unit = {}): VipActivity {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // peekNextStartedActivity leaves the intent in the queue, so waiting on it takes nothing
        // away from the startedActivity call that follows.
        idleUntil { app.peekNextStartedActivity() != null }
        main = startedActivity(MainActivity::class.java)
        // Waits until MainActivity's start-up requests have died down, with no request for more
        // than 300 ms, so the renew tap does not race them.
        idleUntil { standIn.server.quietMillis() > 300 }
        // The hook runs after the main screen has loaded, so stopping the server here makes only
        // VipActivity's own requests fail.
        beforeRenew()
        main.settingsView!!.findViewById<View>(R.id.btnRenew).performClick()
        return startedActivity(VipActivity::class.java)
    }

    /**
     * products stays empty until the plan list arrives, so tests that read plans or rows wait for
     * at least one entry.
     */
    private fun loadedVipScreen() = openVipScreen().also { vip -> idleUntil { vip.products.isNotEmpty() } }

    /**
     * Flattens the view tree depth-first, each parent ahead of its children, so single { } can
     * find one view of a type anywhere in a window.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Gives false when no dialog is shown, because a null from shownDialog() compares unequal to
     * true.
     */
    private fun dialogShowing(text: String) = shownDialog()?.let { texts(it.window!!.decorView).contains(text) } == true

    /**
     * Each child of planContainer is taken as one row; a child that is not a LinearLayout would
     * throw ClassCastException.
     */
    private fun rows(vip: VipActivity) = vip.findViewById<LinearLayout>(R.id.planContainer).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) as LinearLayout }
    }

    /** Buys the chosen plan through the buy button and the method dialog (item 0 wxpay, 1 alipay). */
    private fun pay(vip: VipActivity, item: Int) {
        // The buy button opens a list dialog, and performItemClick picks the payment method by its
        // position in that list.
        vip.findViewById<View>(R.id.btnBuyNow).performClick()
        (shownDialog() as AlertDialog).listView.performItemClick(null, item, 0)
    }

    /** Runs [action], then drives the looper until the server has taken a request since and is quiet again. */
    private fun withServerCall(action: () -> Unit) {
        // Taken before the action, so a request the action triggers straight away still counts as
        // new.
        val since = System.currentTimeMillis()
        action()
        // currentTimeMillis minus quietMillis is the time of the last request. With since = 1000
        // and a request at 1200, at 1550 that gives 1200 ≥ 1000 and a quiet time of 350 > 300, so
        // the wait ends.
        idleUntil { System.currentTimeMillis() - standIn.server.quietMillis() >= since && standIn.server.quietMillis() > 300 }
    }

    @Test
    fun qrPaymentMakesVipOnlyOncePaid() {
        val vip = loadedVipScreen()
        assertTrue(texts(vip.window.decorView).containsAll(listOf("VIP已过期", "未享受VIP权益", "暂未开通会员")))
        // The quarter plan is the one selected when the screen opens; row 1 holds the quarter and
        // year cards, so its child 1 is the year card.
        assertEquals("quarter", vip.products[vip.selectedIndex].label)
        rows(vip)[1].getChildAt(1).performClick()
        assertEquals("year", vip.products[vip.selectedIndex].label)

        pay(vip, 0)
        idleUntil { dialogShowing("请使用微信/支付宝扫码支付") }
        val qr = shownDialog() as AlertDialog
        // The stand-in's QR PNG replaces the placeholder, and the loading text goes.
        idleUntil { texts(qr.window!!.decorView).none { it.startsWith("二维码") } }
        val image = views(qr.window!!.decorView).filterIsInstance<ImageView>().single { it.drawable is BitmapDrawable }
        // The bitmap's width shows that the served PNG was decoded into the dialog's ImageView.
        assertEquals(220, (image.drawable as BitmapDrawable).bitmap.width)

        // The positive button asks the server about the trade; withServerCall waits until that
        // request has been answered.
        withServerCall { qr.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertFalse("an unpaid trade leaves the screen open", vip.isFinishing)
        // An empty vipTimer shows that the unpaid check did not give the account VIP time.
        assertEquals("", vip.mainViewModel.apiRepository.session!!.vipTimer)

        // pendingTradeNo is the trade that pay() created, so only that trade is marked paid.
        standIn.server.markPaid(vip.pendingTradeNo)
        // The next poll, 3 s on, finds it paid.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); vip.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(vip).resultCode)
        // The user was refreshed: the year plan's days are on the account.
        val until = parseUtcToBeijing(vip.mainViewModel.apiRepository.session!!.vipTimer)
        // More than 300 days ahead separates the year plan from the shorter plans.
        assertTrue(until.isAfter(LocalDateTime.now().plusDays(300)))

        // MainActivity's VIP launcher takes the result and the account view shows VIP.
        shadowOf(main).receiveResult(vip.intent, Activity.RESULT_OK, null)
        val settings = main.settingsView!!
        idleUntil { settings.findViewById<View>(R.id.tvVipBadge).visibility == View.VISIBLE }
        // The renew button's text changes once the account has VIP.
        assertEquals("去续费", settings.findViewById<TextView>(R.id.btnRenew).text.toString())
        assertEquals("会员中心", main.homeView!!.findViewById<TextView>(R.id.tabBarMine).text.toString())
    }

    @Test
    @Config(qualifiers = "de-rDE")  // a locale that writes decimals with a comma: the price still goes with a dot
    fun webPaymentIsQueriedWhenThePageCloses() {
        val vip = loadedVipScreen()
        pay(vip, 1)
        idleUntil { dialogShowing("安全支付") }
        val page: Dialog = shownDialog()!!
        val web = views(page.window!!.decorView).filterIsInstance<android.webkit.WebView>().single()
        // The payment WebView must refuse plain-HTTP content inside its page.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // The page URL is the server base plus the trade number, so the web flow pays for the same
        // trade that is polled.
        assertEquals(standIn.server.baseUrl() + "/pays/page?trade_no=" + vip.pendingTradeNo, shadowOf(web).lastLoadedUrl)
        standIn.server.markPaid(vip.pendingTradeNo)
        // The page's completion button both closes the page and starts the trade query.
        views(page.window!!.decorView).filterIsInstance<TextView>().single { it.text == "已完成支付" }.performClick()
        // The page is already closed when the click returns, before any server answer.
        assertFalse(page.isShowing)
        idleUntil { vip.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(vip).resultCode)
    }

    @Test
    fun planLoadFailureShowsItsMessage() {
        // The server stops only after the main screen has loaded, so plan loading is the first
        // request that fails.
        val vip = openVipScreen { standIn.server.stop() }
        idleUntil { dialogShowing("套餐加载失败") }
        (shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With the error dismissed and products still empty, the renew button has no plan to buy.
        vip.findViewById<View>(R.id.btnRenewVip).performClick()
        assertTrue(dialogShowing("请先等待套餐加载完成"))
    }

    /** Odd plan counts give the first plan a full-width row; whole values drop their decimals. */
    @Test
    fun oddCountLayoutAndPriceText() {
        val vip = loadedVipScreen()
        val rows = rows(vip)
        // Three plans give a first row with one card and a second row with two.
        assertEquals(listOf(1, 2), rows.map { it.childCount })
        // The lone card spans the row, while the pair share it through equal weights of 1.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rows[0].getChildAt(0).layoutParams.width)
        assertEquals(listOf(1f, 1f), (0..1).map { (rows[1].getChildAt(it).layoutParams as LinearLayout.LayoutParams).weight })
        assertEquals(listOf("月度会员", "¥15/月", "0.50元/天"), texts(rows[0]))
        assertEquals(listOf("季度会员", "¥40", "0.44元/天", "年度会员", "¥128", "0.35元/天"), texts(rows[1]))
        // The new plan becomes index 3, the one createProductCard builds below.
        vip.products.add(ProductItem("半月", "half", 7.5, 15, 2.0))
        // The final argument decides the "/月" suffix on the price; 7.5 keeps its decimal while 2.0
        // is shown as "2".
        assertEquals(listOf("半月", "¥7.5/月", "2元/天"), texts(vip.createProductCard(3, 100, 5, true)))
        assertEquals(listOf("半月", "¥7.5", "2元/天"), texts(vip.createProductCard(3, 100, 5, false)))
    }
}

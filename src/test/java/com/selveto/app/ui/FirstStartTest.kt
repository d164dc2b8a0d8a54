/*
 * Drives the app's first start under Robolectric against the server held by the standIn rule. On
 * that start the login screen logs in as a guest and then starts the main screen. One test checks
 * the welcome dialog's text and that the repository reports a login. The other stops the server so
 * the guest login fails, then brings up a new server and points the selveto.api.base property at
 * it before pressing the dialog's positive button to retry.
 */
package com.selveto.app.ui

import android.content.DialogInterface
import com.selveto.app.StandIn
import com.selveto.app.idleUntil
import com.selveto.app.shownDialog
import com.selveto.app.startedActivity
import com.selveto.app.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** A first start logs in as a guest and opens the main screen with the welcome dialog. */
@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    @get:Rule val standIn = StandIn()

    @Test
    fun guestLoginOpensMainWithWelcome() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The login screen starts the main screen only after the guest login has answered, so the
        // test waits for that intent before building the activity from it.
        idleUntil { app.peekNextStartedActivity() != null }
        val main = startedActivity(MainActivity::class.java)
        idleUntil { shownDialog() != null }
        assertTrue(texts(shownDialog()!!.window!!.decorView).any { it.contains("免费试用") })
        assertTrue(main.viewModel.apiRepository.isLoggedIn())
    }

    @Test
    fun failedGuestLoginOffersRetry() {
        standIn.server.stop()
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        idleUntil { shownDialog() != null }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // While the login has failed, no activity has been started, so the dialog's button is the
        // only way forward.
        assertEquals(null, app.peekNextStartedActivity())
        // The retry goes to the server again: brought back, it now succeeds.
        standIn.server = standin.ApiStandInServer.start(0)
        // The new server's URL is written to the base property so that the retry reaches it and
        // not the stopped one.
        System.setProperty("selveto.api.base", standIn.server.baseUrl())
        (shownDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { app.peekNextStartedActivity() != null }
        startedActivity(MainActivity::class.java)
    }
}

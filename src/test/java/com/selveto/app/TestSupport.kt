package com.selveto.app

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.selveto.app.api.ApiClient
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.ApiStandInServer

/** The API stand-in, started in-process for each test, with the app's settings pointed at it. */
class StandIn : ExternalResource() {
    lateinit var server: ApiStandInServer

    override fun before() {
        // AndroidViewModelFactory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        // Port 0 lets the system pick a free port, so tests never clash over one.
        server = ApiStandInServer.start(0)
        // The port changes with every test, so the app's base URLs are pointed at it again here,
        // before the test makes any call.
        System.setProperty("selveto.api.base", server.baseUrl())
        System.setProperty("selveto.qr.base", server.baseUrl() + "/v1/create-qr-code/")
        // Each test starts with no token from the one before it.
        ApiClient.clearToken()
    }

    /** Lets the app's background calls of this test settle first, so none lands in the next test. */
    override fun after() {
        // Waits until the server has had no request for 400 ms, for at most 5 s. It idles the main
        // looper meanwhile, so callbacks posted there can run and make their calls.
        val end = System.currentTimeMillis() + 5_000
        while (server.quietMillis() < 400 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        server.stop()
    }
}

/** Runs the main looper, letting background work finish, until [done] holds. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Checked after done(), so a condition met on the last pass still counts. The 20 ms sleep
        // gives background threads time to progress.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Builds and shows the activity the app started last, as Android would. */
fun <T : Activity> startedActivity(type: Class<T>): T {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    // nextStartedActivity removes the intent from Robolectric's queue, so each started activity is
    // taken once.
    check(intent?.component?.className == type.name) { "expected ${type.simpleName}, got $intent" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The dialog shown last, if it is still showing. */
fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Every text shown under [view], in order. */
fun texts(view: View): List<String> = when {
    // A hidden group hides all its children's texts. An EditText is a TextView, so its text counts
    // too.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

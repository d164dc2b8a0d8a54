/*
 * Once a second, shows the activity's elapsed-second counter as hours, minutes and seconds, then
 * increments it; only cancelling the coroutine ends the loop.
 */
package com.selveto.app.ui

import android.widget.TextView
import kotlinx.coroutines.delay

class TimerUpdater(
  private val activity: MainActivity,
  private val timerView: TextView
) {
  suspend fun run() {
    while (true) {
      val t = activity.connectElapsed
      // For example, 3725 seconds shows as 01 : 02 : 05.
      val h = t / 3600
      val m = (t % 3600) / 60
      val s = t % 60
      val txt = String.format("%02d : %02d : %02d", h, m, s)

      activity.runOnUiThread { timerView.text = txt }

      delay(1000)
      activity.connectElapsed++
    }
  }
}

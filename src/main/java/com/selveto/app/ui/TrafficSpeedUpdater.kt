/*
 * Loops once a second, reading device-wide byte totals and subtracting the previous reading stored
 * on the activity to get down and up deltas, which are posted to the UI thread.
 */
package com.selveto.app.ui

import android.net.TrafficStats
import android.widget.TextView

/**
 * 流量速度更新协程。
 *
 * 每秒读取 TrafficStats 并更新上下行速度 UI。
 */
internal class TrafficSpeedUpdater(
    private val activity: MainActivity,
    private val rxView: TextView,
    private val txView: TextView
) {
    suspend fun run() {
        while (true) {
            // The loop ends only when the coroutine is cancelled during this delay.
            kotlinx.coroutines.delay(1000L)

            val rx = TrafficStats.getTotalRxBytes()
            val tx = TrafficStats.getTotalTxBytes()

            // A negative snapshot means there is no earlier reading, so the first tick reports 0;
            // e.g. snapshot 1000 and rx 1500 gives 500.
            val deltaRx = if (activity.downBytesSnapshot >= 0) {
                (rx - activity.downBytesSnapshot).coerceAtLeast(0)
            } else {
                0L
            }

            val deltaTx = if (activity.upBytesSnapshot >= 0) {
                (tx - activity.upBytesSnapshot).coerceAtLeast(0)
            } else {
                0L
            }

            activity.downBytesSnapshot = rx
            activity.upBytesSnapshot = tx

            activity.runOnUiThread(
                TrafficTextUpdater(rxView, activity, deltaRx, txView, deltaTx)
            )
        }
    }
}

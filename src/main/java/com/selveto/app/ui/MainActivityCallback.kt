/*
 * Turns view-model emissions into MainActivity UI work, with caseId picking one behaviour per
 * instance. In invoke, caseId 0 takes a ConnectionState and repaints the home card, and 3 takes a
 * String for a notice dialog. Ids 1 and 4 to 7 pass a Boolean to onFlagChanged, while 2 and any
 * other id pass a ConfigItem to onConfigChanged. State lives in activity fields: connectTimerJob,
 * connectElapsed, speedJob, the byte snapshots and reconnectPending. Switching node while
 * connected sets reconnectPending and disconnects; the later DISCONNECTED emission clears it and
 * connects again.
 */
package com.selveto.app.ui

import android.content.Intent
import android.graphics.Color
import android.net.TrafficStats
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.selveto.app.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import config.ConfigItem
import com.selveto.app.api.ConnectionState
import com.selveto.app.ui.MainActivity.Companion.formatSpeed

/**
 * caseId is fixed at construction, so each instance must be fed values of the type its case casts
 * to; a mismatched value fails the cast with a ClassCastException.
 */
class MainActivityCallback(private val activity: MainActivity, private val caseId: Int) :
    kotlin.jvm.functions.Function1<Any?, Any?> {

    /**
     * Reached from invoke for caseId 2 and for ids not otherwise handled. Case 2 only refreshes
     * the node label; every other id applies the chosen config.
     */
    fun onConfigChanged(config: ConfigItem?) {
        when (caseId) {
            2 -> { val vpnActivity = activity
                
                vpnActivity.updateNodeName()
                return
            }
            else -> { val vpnActivity = activity
                
                // Read before selectConfig, so the decision below reflects the connection that
                // existed with the previous node.
                val currentState = vpnActivity.viewModel.vpnStateState.value
                // A null config throws here, so this path needs a non-null selection.
                vpnActivity.viewModel.selectConfig(config!!)
                vpnActivity.updateNodeName()

                
                vpnActivity.selectTab(0)
                vpnActivity.highlightTab(0)

                // Reconnect with the new node: disconnect first if a connection is active
                if (currentState == ConnectionState.CONNECTED || currentState == ConnectionState.CONNECTING) {
                    // The connect is deferred: reconnectPending tells invoke case 0 to call
                    // toggleConnection once the DISCONNECTED state arrives.
                    vpnActivity.viewModel.disconnect(vpnActivity)
                    vpnActivity.reconnectPending = true
                } else {
                    // With nothing active (DISCONNECTED, DISCONNECTING or ERROR), toggleConnection
                    // is called straight away.
                    vpnActivity.toggleConnection()
                }
                return
            }
        }
    }

    /**
     * Handles Boolean emissions for caseIds 1 and 4 to 7. Ids 1 and 6 unwrap with !! and throw on
     * null; the others act only on an explicit true or false.
     */
    fun onFlagChanged(flag: Boolean?) {
        when (caseId) {
            1 -> { val vpnActivity = activity
                // Case 1: true resets vipLive to false, disconnects a CONNECTED or CONNECTING
                // tunnel, then refetches data with MainActivityAction case 2 as the callback.
                // False does nothing.
                if (flag!!) {
                    
                    vpnActivity.viewModel.vipLive.value = false
                    val vpnStateState = vpnActivity.viewModel.vpnStateState.value
                    if (vpnStateState == ConnectionState.CONNECTED || vpnStateState == ConnectionState.CONNECTING) {
                        vpnActivity.viewModel.disconnect(vpnActivity)
                    }

                    
                    vpnActivity.viewModel.fetchData(MainActivityAction(vpnActivity, 2))
                }
                return
            }
            // Case 4: nodesLive is cleared on both true and false, and only true also shows the
            // trial tip dialog. Null leaves everything unchanged.
            4 -> { val vpnActivity = activity
                if (flag == true) {
                    
                    vpnActivity.viewModel.nodesLive.value = null
                    vpnActivity.showTrialTipDialog()
                } else if (flag == false) {
                    
                    vpnActivity.viewModel.nodesLive.value = null
                }
                return
            }
            // Case 5: false triggers a full logout. It clears sessionLive, the repository session
            // and the VIP countdown job, then sends the user to LoginActivity.
            5 -> { val vpnActivity = activity
                if (flag == false) {
                    
                    vpnActivity.viewModel.sessionLive.value = null
                    vpnActivity.viewModel.apiRepository.clearSession()
                    vpnActivity.viewModel.vipCountdownJob?.cancel()
                    Toast.makeText(vpnActivity, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
                    android.content.Intent(vpnActivity, com.selveto.app.ui.LoginActivity::class.java).apply {
                        putExtra("from_switch", true)
                        // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so
                        // back cannot return to this screen.
                        flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }.also { vpnActivity.startActivity(it) }
                    vpnActivity.finish()
                }
                return
            }
            // Case 6: true flips loggedInLive to false and rebuilds the account section only if
            // settingsView exists. False does nothing.
            6 -> { val vpnActivity = activity
                if (flag!!) {
                    
                    vpnActivity.viewModel.loggedInLive.value = false

                    
                    vpnActivity.settingsView?.let { view -> vpnActivity.refreshAccountView(view) }
                }
                return
            }
            // Case 7: true shows a non-cancelable account-security dialog whose confirm action is
            // MainDialogClickListener case 1, so only one of its two buttons closes it.
            7 -> { val vpnActivity = activity
                if (flag == true) {
                    // Skips the dialog when the activity is finishing or destroyed, since showing
                    // a window on a dead activity fails.
                    if (!vpnActivity.isFinishing && !vpnActivity.isDestroyed) {
                        AlertDialog.Builder(vpnActivity)
                            .setTitle("账号安全提示")
                            .setMessage("为了您的账号安全，请绑定邮箱，以便找回账号。")
                            .setPositiveButton("去绑定", MainDialogClickListener(vpnActivity, 1))
                            .setNegativeButton("暂不绑定", null)
                            .setCancelable(false)
                            .showDialog()
                    }
                    // Runs even when the dialog was skipped. postValue delivers on the main thread
                    // later, so loadingLive's false arrives asynchronously.
                    vpnActivity.viewModel.loadingLive.postValue(false)
                }
                return
            }
            else -> { val vpnActivity = activity
                if (flag == true) {
                    if (!vpnActivity.isFinishing && !vpnActivity.isDestroyed) {
                        AlertDialog.Builder(vpnActivity)
                            .setTitle("账号安全提示")
                            .setMessage("为了您的账号安全，请绑定邮箱，以便找回账号。")
                            .setPositiveButton("去绑定", MainDialogClickListener(vpnActivity, 1))
                            .setNegativeButton("暂不绑定", null)
                            .setCancelable(false)
                            .showDialog()
                    }
                    vpnActivity.viewModel.loadingLive.postValue(false)
                }
                return
            }
        }
    }

    /**
     * Dispatches on caseId, and every branch returns Unit. Each cast relies on the observed
     * LiveData carrying the matching type.
     */
    override fun invoke(p1: Any?): Any? {
        when (caseId) {
            // Case 0: the ConnectionState drives the power button, status text, pulse rings, timer
            // and speed readouts on homeView.
            0 -> { val vpnActivity = activity; val state = p1 as ConnectionState
                val flashMainCardView = vpnActivity.homeView
                // If homeView is null, the view updates are skipped, but the pending-reconnect
                // check below still runs.
                if (flashMainCardView != null) {
                    val btnPower = flashMainCardView.findViewById<View>(R.id.btnPower)
                    val iconPower = flashMainCardView.findViewById<ImageView>(R.id.icPower)
                    val statusText = flashMainCardView.findViewById<TextView>(R.id.tvConnectStatus)
                    val progress = flashMainCardView.findViewById<View>(R.id.progressConnect)
                    val ring1 = flashMainCardView.findViewById<View>(R.id.ringPulse1)
                    val ring2 = flashMainCardView.findViewById<View>(R.id.ringPulse2)

                    when (state) {
                        // CONNECTED is the only state that starts the timer and speed loops; every
                        // other state hands them to resetConnectTimer and resetSpeedViews.
                        ConnectionState.CONNECTED -> {
                            btnPower.setBackgroundResource(R.drawable.bg_power_on)
                            iconPower.setColorFilter(Color.WHITE)
                            statusText.text = "已连接"
                            statusText.setTextColor(Color.parseColor("#64FFDA"))
                            progress.visibility = View.GONE
                            flashMainCardView.findViewById<TextView>(R.id.tvErrorDetail).visibility = View.GONE

                            
                            MainActivity.startPulseAnimation(ring1, ring2)

                            // Restart the connection timer
                            vpnActivity.connectTimerJob?.cancel()
                            // Cancelling the old job and zeroing connectElapsed keeps a repeated
                            // CONNECTED from running two loops that both increment the counter.
                            vpnActivity.connectElapsed = 0
                            val tvTimer = flashMainCardView.findViewById<TextView>(R.id.tvConnectTimer)
                            // Loops until cancelled or until lifecycleScope ends with the
                            // activity. It prints first, then sleeps, then counts, so the display
                            // starts at 00:00:00.
                            vpnActivity.connectTimerJob = vpnActivity.lifecycleScope.launch {
                                while (true) {
                                    // connectElapsed is whole seconds; for example, 3725 gives h =
                                    // 1, m = 125 / 60 = 2 and s = 5, printed as 01:02:05.
                                    val h = vpnActivity.connectElapsed / 3600
                                    val m = (vpnActivity.connectElapsed % 3600) / 60
                                    val s = vpnActivity.connectElapsed % 60
                                    tvTimer.text = "%02d:%02d:%02d".format(h, m, s)
                                    delay(1000)
                                    vpnActivity.connectElapsed++
                                }
                            }

                            // Restart the traffic speed monitor from the current byte counters
                            vpnActivity.speedJob?.cancel()
                            // Snapshots device-wide totals from TrafficStats, so the first tick
                            // measures only bytes moved after this point.
                            vpnActivity.downBytesSnapshot = android.net.TrafficStats.getTotalRxBytes()
                            vpnActivity.upBytesSnapshot = android.net.TrafficStats.getTotalTxBytes()
                            val tvDown = flashMainCardView.findViewById<TextView>(R.id.tvDownSpeed)
                            val tvUp = flashMainCardView.findViewById<TextView>(R.id.tvUpSpeed)
                            vpnActivity.speedJob = vpnActivity.lifecycleScope.launch {
                                while (true) {
                                    // Waits before the first sample, so the speed readouts stay
                                    // untouched for the first second.
                                    delay(1000)
                                    val nowDown = android.net.TrafficStats.getTotalRxBytes()
                                    val nowUp = android.net.TrafficStats.getTotalTxBytes()
                                    // Each reading is the bytes moved in one tick; for example, Rx
                                    // moving from 10,000,000 to 10,250,000 gives down = 250,000,
                                    // which is handed to formatSpeed.
                                    val up = nowUp - vpnActivity.upBytesSnapshot
                                    val down = nowDown - vpnActivity.downBytesSnapshot
                                    // Snapshots roll forward every tick, so the next delta covers
                                    // only the last second rather than everything since
                                    // connecting.
                                    vpnActivity.upBytesSnapshot = nowUp
                                    vpnActivity.downBytesSnapshot = nowDown
                                    tvDown.text = formatSpeed(down)
                                    tvUp.text = formatSpeed(up)
                                }
                            }
                        }
                        // CONNECTING starts the rings and press animation but resets the timer and
                        // speed views, so those count only from CONNECTED.
                        ConnectionState.CONNECTING -> {
                            btnPower.setBackgroundResource(R.drawable.bg_power_off)
                            iconPower.setColorFilter(Color.WHITE)
                            statusText.text = "连接中..."
                            statusText.setTextColor(Color.parseColor("#FFD54F"))
                            progress.visibility = View.VISIBLE

                            
                            MainActivity.startPulseAnimation(ring1, ring2)
                            MainActivity.playPressAnimation(btnPower)

                            vpnActivity.resetConnectTimer(flashMainCardView)
                            vpnActivity.resetSpeedViews(flashMainCardView)
                        }
                        ConnectionState.DISCONNECTING -> {
                            statusText.text = "断开中..."
                            statusText.setTextColor(Color.parseColor("#FFD54F"))
                            progress.visibility = View.VISIBLE
                            ring1.clearAnimation(); ring1.visibility = View.GONE
                            ring2.clearAnimation(); ring2.visibility = View.GONE
                            vpnActivity.resetConnectTimer(flashMainCardView)
                            vpnActivity.resetSpeedViews(flashMainCardView)
                        }
                        ConnectionState.ERROR -> {
                            btnPower.setBackgroundResource(R.drawable.bg_power_off)
                            iconPower.setColorFilter(Color.parseColor("#FF5370"))
                            statusText.text = "连接失败"
                            statusText.setTextColor(Color.parseColor("#FF5370"))
                            progress.visibility = View.GONE
                            ring1.clearAnimation(); ring1.visibility = View.GONE
                            ring2.clearAnimation(); ring2.visibility = View.GONE

                            vpnActivity.resetConnectTimer(flashMainCardView)
                            vpnActivity.resetSpeedViews(flashMainCardView)

                            // A null message is treated as empty, which hides the error detail
                            // instead of showing blank text.
                            val msg = vpnActivity.viewModel.vpnMessageState.value ?: ""
                            val tvErrorDetail = flashMainCardView.findViewById<TextView>(R.id.tvErrorDetail)
                            // Long messages are cut to their first 300 characters; for example, a
                            // 450-character error shows characters 0 to 299.
                            if (msg.isNotEmpty()) { tvErrorDetail.text = msg.take(300); tvErrorDetail.visibility = View.VISIBLE }
                            else { tvErrorDetail.visibility = View.GONE }
                        }
                        ConnectionState.DISCONNECTED -> {
                            btnPower.setBackgroundResource(R.drawable.bg_power_off)
                            iconPower.setColorFilter(Color.WHITE)
                            statusText.text = "点击加速"
                            statusText.setTextColor(Color.WHITE)
                            progress.visibility = View.GONE
                            flashMainCardView.findViewById<TextView>(R.id.tvErrorDetail).visibility = View.GONE

                            ring1.clearAnimation(); ring1.visibility = View.GONE
                            ring2.clearAnimation(); ring2.visibility = View.GONE
                            vpnActivity.resetConnectTimer(flashMainCardView)
                            vpnActivity.resetSpeedViews(flashMainCardView)
                            MainActivity.playPressAnimation(btnPower)
                        }
                        else -> {}
                    }
                }

                // A node switch disconnected first; connect again once fully disconnected
                if (state == ConnectionState.DISCONNECTED && vpnActivity.reconnectPending) {
                    // The flag is cleared before toggleConnection, so a later DISCONNECTED does
                    // not trigger another reconnect.
                    vpnActivity.reconnectPending = false
                    vpnActivity.toggleConnection()
                }
                return Unit
            }
            // Cases 1 and 4 to 7 share onFlagChanged, which branches again on the same caseId; a
            // non-Boolean value fails this cast.
            1 -> { onFlagChanged(p1 as Boolean?); return Unit }
            // Case 2 reaches onConfigChanged but only refreshes the node name there.
            2 -> { onConfigChanged(p1 as ConfigItem?); return Unit }
            // Case 3: a null value fails the String cast. An empty string, or a finishing or
            // destroyed activity, shows no dialog.
            3 -> { val vpnActivity = activity; val msg = p1 as String
                
                if (msg.isNotEmpty() && !vpnActivity.isFinishing && !vpnActivity.isDestroyed) {
                    AlertDialog.Builder(vpnActivity)
                        .setTitle("提示")
                        .setMessage(msg)
                        .setPositiveButton("关闭", null)
                        .showDialog()
                }
                return Unit
            }
            4 -> { onFlagChanged(p1 as Boolean?); return Unit }
            5 -> { onFlagChanged(p1 as Boolean?); return Unit }
            6 -> { onFlagChanged(p1 as Boolean?); return Unit }
            7 -> { onFlagChanged(p1 as Boolean?); return Unit }
            else -> { onConfigChanged(p1 as ConfigItem?); return Unit }
        }
    }

}

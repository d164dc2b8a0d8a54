/*
 * Runs the tunnel's lifecycle as a VPN service. Each start intent is queued through after, so a
 * connect or disconnect begins only once the one before it has finished. connect brings up the
 * parts one by one: core, then SOCKS port check, then TUN, then relay. Any failure goes through
 * fail, which tears everything down and reports ERROR. stopTunnel is the single teardown path, and
 * it is safe to call with nothing running. The shared running flag tells the relay threads when to
 * stop.
 */
package com.selveto.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import app.tunnel.Tun2SocksRelay
import app.tunnel.TunnelBinder
import app.tunnel.VpnInterfaceEstablisher
import com.google.gson.Gson
import com.selveto.app.R
import com.selveto.app.api.ConnectionState
import config.ConfigItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import standin.VlessCoreStandIn
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The VPN: CONNECT (with the node's config as `config_json`) starts the proxy core, waits for its
 * SOCKS port, builds the TUN interface and runs the tun2socks relay over it; DISCONNECT stops all
 * three. Each state goes out in the VPN_STATE broadcast, to this app only.
 */
class VpnTunnelService : VpnService() {

    /**
     * The SupervisorJob stops one failed connect or disconnect from cancelling the scope, so later
     * intents still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * This is the same AtomicBoolean the relay's loops check. Clearing it stops them.
     */
    private val running = AtomicBoolean(false)
    private var core: VlessCoreStandIn? = null
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Kept volatile because coroutines write it on IO threads and onDestroy reads it on the main
     * thread.
     */
    @Volatile private var state = ConnectionState.DISCONNECTED

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // The foreground notification goes up at once, before the queued connect work
                // starts.
                startForeground(NOTIFICATION_ID, notification())
                val json = intent.getStringExtra("config_json")
                after { connect(json) }
            }
            ACTION_DISCONNECT -> after {
                broadcast(ConnectionState.DISCONNECTING)
                stopTunnel()
                broadcast(ConnectionState.DISCONNECTED)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted without a new
        // intent.
        return START_NOT_STICKY
    }

    /**
     * The system binds with VpnService.SERVICE_INTERFACE and must get the platform binder. Any
     * other bind gets a TunnelBinder.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else TunnelBinder()

    override fun onDestroy() {
        // The scope is cancelled before teardown, so a queued connect cannot bring the tunnel back
        // after this.
        scope.cancel()
        stopTunnel()
        // DISCONNECTED goes out only if listeners last heard CONNECTING or CONNECTED. After ERROR
        // or DISCONNECTED, nothing more is sent.
        if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) {
            broadcast(ConnectionState.DISCONNECTED)
        }
        super.onDestroy()
    }

    /** Runs block once the previous CONNECT or DISCONNECT has stopped. */
    private fun after(block: suspend CoroutineScope.() -> Unit) {
        // The previous job is cancelled and then awaited. For example, if DISCONNECT arrives
        // mid-connect, the connect is cancelled at its next suspension point, such as
        // waitForPort's delay, before the teardown runs.
        val previous = job?.apply { cancel() }
        job = scope.launch {
            previous?.join()
            block()
        }
    }

    /**
     * stopTunnel runs first so a second CONNECT replaces any earlier tunnel instead of stacking on
     * it. A missing or unparsable config_json gives null and ends in fail.
     */
    private suspend fun CoroutineScope.connect(json: String?) {
        stopTunnel()
        broadcast(ConnectionState.CONNECTING)
        val config = json?.let { runCatching { Gson().fromJson(it, ConfigItem::class.java) }.getOrNull() }
            ?: return fail("没有可用的节点配置")
        val core = VlessCoreStandIn(config, SOCKS_PORT)
        try {
            core.start()
        } catch (e: IOException) {
            return fail("代理核心启动失败：${e.message}")
        }
        // The core is stored only after it starts, so any later fail or stopTunnel also stops it.
        this@VpnTunnelService.core = core
        if (!waitForPort(this@VpnTunnelService, "127.0.0.1", SOCKS_PORT, 5000L)) {
            return fail("代理端口 $SOCKS_PORT 未开启")
        }
        val fd = VpnInterfaceEstablisher(this@VpnTunnelService, null).invoke(this, null) as ParcelFileDescriptor?
            ?: return fail("VPN 接口建立失败")
        tunInterface = fd
        // running is set before the relay starts, because its loops exit at once while it is
        // false.
        running.set(true)
        Tun2SocksRelay(fd, this@VpnTunnelService, running).startTunnelThread()
        broadcast(ConnectionState.CONNECTED)
    }

    /**
     * Returns Unit so that connect can end with return fail(...).
     */
    private fun fail(message: String) {
        Log.e(TAG, message)
        stopTunnel()
        broadcast(ConnectionState.ERROR, message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun stopTunnel() {
        // The flag is cleared before the TUN closes, so the relay loops stop rather than go on.
        running.set(false)
        try {
            tunInterface?.close()
        } catch (e: IOException) {
            Log.w(TAG, "close TUN: ${e.message}")
        }
        tunInterface = null
        core?.stop()
        core = null
    }

    /**
     * The state is stored before the send, so onDestroy sees the last state that was reported.
     */
    private fun broadcast(state: ConnectionState, message: String = "") {
        this.state = state
        sendBroadcast(Intent(ACTION_VPN_STATE).setPackage(packageName)
            .putExtra("state", state.name).putExtra("message", message))
    }

    private fun notification(): Notification {
        // Creating a channel that already exists with this id does nothing, so each CONNECT can
        // call this.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_network)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "VpnTunnelService"
        private const val ACTION_CONNECT = "com.selveto.app.CONNECT"
        private const val ACTION_DISCONNECT = "com.selveto.app.DISCONNECT"
        private const val ACTION_VPN_STATE = "com.selveto.app.VPN_STATE"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val SOCKS_PORT = 10808

        /** Polls host:port (through a socket kept out of the tunnel) until it accepts or timeoutMs passes. */
        @JvmStatic
        suspend fun waitForPort(service: VpnTunnelService, host: String?, port: Int, timeoutMs: Long): Boolean {
            // Each attempt may take up to 200 ms to connect, then waits 100 ms. The deadline is
            // checked only after a failure, so with a 5000 ms timeout the last attempt can finish
            // slightly late.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                try {
                    Socket().use {
                        service.protect(it)
                        // A null host falls back to the loopback address.
                        it.connect(InetSocketAddress(host ?: "127.0.0.1", port), 200)
                    }
                    return true
                } catch (e: IOException) {
                    if (System.currentTimeMillis() >= deadline) return false
                }
                delay(100)
            }
        }
    }
}

/*
 * Drives VpnTunnelService end to end under Robolectric, both from the home screen's power button
 * and directly by CONNECT and DISCONNECT intents. Each test logs in against standIn.server and
 * starts the service through a ServiceController kept in service, so stopService can destroy it
 * afterwards. While waiting for the screen to change, the tests step the paused main looper a
 * frame at a time with await. The tunnel test writes hand-built IPv4 packets into the TUN peer and
 * reads the replies back through read, which checks their checksums. It follows a TCP flow to an
 * echo server and a DNS query to a local port-53 server.
 */
package com.selveto.app.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import com.google.gson.Gson
import com.selveto.app.R
import com.selveto.app.StandIn
import com.selveto.app.api.ApiRepository
import com.selveto.app.api.ApiResult
import com.selveto.app.idleUntil
import com.selveto.app.shownDialog
import com.selveto.app.startedActivity
import com.selveto.app.texts
import com.selveto.app.ui.LoginActivity
import com.selveto.app.ui.MainActivity
import com.selveto.app.view.PowerButtonView
import kotlinx.coroutines.runBlocking
import config.VlessParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import standin.ShadowVpnServiceBuilder
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The power button connects through VpnTunnelService and the core and TUN stand-ins, and disconnects. */
@RunWith(RobolectricTestRunner::class)
class VpnConnectTest {
    @get:Rule val standIn = StandIn()
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<VpnTunnelService>? = null

    /**
     * Destroys the service a test started, even when the test fails before its own disconnect;
     * service is null when no service was started.
     */
    @After fun stopService() { service?.destroy() }

    @Test
    fun powerButtonConnectsAndDisconnects() {
        val main = mainScreen()
        val home = main.homeView!!
        val power = home.findViewById<PowerButtonView>(R.id.btnPower)
        val status = home.findViewById<TextView>(R.id.tvConnectStatus)
        power.performClick()  // a guest is no VIP: the renew dialog
        // The cast holds because the renew prompt is an AlertDialog; its positive button leads to
        // the VIP screen that returnOk then closes.
        val renew = shownDialog() as AlertDialog
        assertTrue(texts(renew.window!!.decorView).contains("您的会员已到期，请尽快续费"))
        renew.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        payForVip()  // on the VIP screen, which then closes with RESULT_OK
        returnOk(main, "com.selveto.app.ui.VipActivity")
        // The session becomes VIP once main has handled the result, and await keeps stepping
        // frames until it does.
        await { main.viewModel.getSession()!!.isVip }

        power.performClick()  // VIP: the VPN consent, then the service
        // The consent intent names no component class, so null is the expected class name.
        returnOk(main, null)
        val shown = mutableListOf<String>()
        // The listener is attached only now, so shown records just the texts set while the service
        // comes up.
        status.doAfterTextChanged { shown += it.toString() }
        // This is the baseline for the speed readout, which compares each later reading with this
        // count.
        ShadowTrafficStats.setTotalRxBytes(1000)
        // The power click only asked for the service to start; this builds the service from that
        // intent and runs its first command with startId 1.
        service = runService(shadowOf(app).nextStartedService, 1)
        await { status.text.toString() == "已连接" }
        // Exactly two changes are expected, the connecting text and then the connected one, with
        // nothing in between.
        assertEquals(listOf("连接中...", "已连接"), shown)
        assertTrue(power.isOn && home.findViewById<View>(R.id.ringPulse1).isShown)
        // 3 × 1024 = 3072 more bytes over one second of clock gives the 3KB/s checked below, and
        // the timer counts that same second as 00:00:01.
        ShadowTrafficStats.setTotalRxBytes(1000 + 3 * 1024)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("00:00:01", home.findViewById<TextView>(R.id.tvConnectTimer).text.toString())
        assertEquals("3KB/s", home.findViewById<TextView>(R.id.tvDownSpeed).text.toString())

        power.performClick()
        // The disconnect intent goes to the same service controller as its second command (startId
        // 2) instead of building a new service.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        await { status.text.toString() == "点击加速" }
        assertTrue(!power.isOn && !home.findViewById<View>(R.id.ringPulse1).isShown)
    }

    @Test
    fun connectThatCannotComeUpShowsError() {
        // use closes the socket when the block ends, which frees the port for later tests.
        ServerSocket(10808, 50, InetAddress.getLoopbackAddress()).use {  // the core's port is taken
            val main = mainScreen(vip = true)
            ShadowVpnService.setPrepareResult(null)  // consent already given
            main.homeView!!.findViewById<View>(R.id.btnPower).performClick()
            // With no consent needed, the click goes straight to starting the service.
            service = runService(shadowOf(app).nextStartedService, 1)
            val detail = main.homeView!!.findViewById<TextView>(R.id.tvErrorDetail)
            // The failure comes only after the service has tried to start the core, so frames must
            // keep running until the detail appears.
            await { detail.isShown }
            assertTrue(detail.text.startsWith("代理核心启动失败"))
            assertEquals("连接失败", main.homeView!!.findViewById<TextView>(R.id.tvConnectStatus).text.toString())
        }
    }

    @Test
    fun tunnelCarriesTcpAndDnsThroughTheCore() {
        // Gets true when an echo connection's copy loop ends, that is, when the tunnel closes its
        // side of the flow.
        val echoEnded = LinkedBlockingQueue<Boolean>()
        // Port 0 picks a free port, and echo.localPort then serves as the TCP destination.
        val echo = serve(ServerSocket(0, 50, InetAddress.getLoopbackAddress())) { s ->
            runCatching { s.getInputStream().copyTo(s.getOutputStream()) }; echoEnded += true
        }
        val queries = LinkedBlockingQueue<String>()
        // Port 53 on loopback must be free to bind. Each connection reads a two-byte big-endian
        // length and then that many query bytes.
        val dns = serve(ServerSocket(53, 50, InetAddress.getLoopbackAddress())) { s ->  // DNS over TCP
            val input = DataInputStream(s.getInputStream())
            val query = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
            queries += String(query)
            // The prefix 0, 6 announces six bytes, but only three arrive before the pause, so the
            // single answer checked later has to join both writes.
            s.getOutputStream().write(byteArrayOf(0, 6) + "ans".toByteArray())  // the answer in two segments
            Thread.sleep(300)
            s.getOutputStream().write("wer".toByteArray())
        }
        val states = mutableListOf<String>()
        // Collects every state the service broadcasts, in order; RECEIVER_NOT_EXPORTED limits the
        // receiver to this app's own broadcasts.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { states += intent.getStringExtra("state")!! }
        }, IntentFilter("com.selveto.app.VPN_STATE"), Context.RECEIVER_NOT_EXPORTED)
        // A VLESS node on loopback with security=none, handed to the service as Gson JSON under
        // config_json.
        val config = VlessParser.parse("vless://u@127.0.0.1:20001?security=none#JP-1")
        service = runService(Intent(app, VpnTunnelService::class.java).setAction("com.selveto.app.CONNECT")
            .putExtra("config_json", Gson().toJson(config)), 1)
        idleUntil { "CONNECTED" in states }
        // peer is the test's end of the TUN the service established: packets written here reach
        // the tunnel as incoming traffic, and the tunnel's own writes are read from it.
        val peer = ShadowVpnServiceBuilder.established.peer
        val tun = DataInputStream(Channels.newInputStream(peer))
        fun send(p: ByteArray) { peer.write(ByteBuffer.wrap(p)) }

        send(packet(6, echo.localPort, seq = 1000, flags = 0x02))
        val synAck = read(tun)
        // Byte 33 is the TCP flags byte (20-byte IP header + 13), and 0x12 is SYN+ACK; the ack at
        // offset 28 is 1000 + 1, counting the SYN.
        assertEquals(0x12, synAck.get(33).toInt())
        assertEquals(1001, synAck.getInt(28))
        // This is the tunnel's initial sequence plus one, the next number it will send.
        val seq = synAck.getInt(24) + 1
        // Flags 0x18 is PSH+ACK, carrying five data bytes at sequence 1001.
        send(packet(6, echo.localPort, seq = 1001, ack = seq, flags = 0x18, data = "hello".toByteArray()))
        // 1001 + 5 = 1006: the five bytes are acknowledged before the echo comes back.
        assertEquals(1006, read(tun).getInt(28))
        val echoed = read(tun)
        // The echoed data starts at the sequence the SYN-ACK promised and sits after 40 header
        // bytes.
        assertEquals(seq, echoed.getInt(24))
        assertEquals("hello", String(echoed.array(), 40, 5))

        send(packet(17, 53, data = "query".toByteArray()))
        assertEquals("query", queries.poll(5, TimeUnit.SECONDS))
        // The reply is one UDP packet: 20 IP bytes, 8 UDP bytes, then the six answer bytes joined
        // from both TCP writes.
        val answer = read(tun).array()
        assertEquals("answer", String(answer, 28, answer.size - 28))

        service!!.withIntent(Intent(app, VpnTunnelService::class.java).setAction("com.selveto.app.DISCONNECT"))
            .startCommand(0, 2)
        idleUntil { states.takeLast(2) == listOf("DISCONNECTING", "DISCONNECTED") }
        assertEquals(true, echoEnded.poll(5, TimeUnit.SECONDS))  // the flow's sockets are closed
        // A read of -1 means the TUN peer has reached its end, because the service closed the
        // tunnel.
        assertEquals(-1, tun.read())
        assertTrue(runCatching { Socket("127.0.0.1", 10808).close() }.isFailure)  // and so is the core
        echo.close(); dns.close()
    }

    /** Logs in as a guest (a paying one if [vip]) and opens the main screen with its nodes. */
    private fun mainScreen(vip: Boolean = false): MainActivity {
        // LoginActivity logs in and then starts the next screen, and idleUntil waits for that
        // start.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // Paying before MainActivity is built lets main come up with a session that is already
        // VIP.
        if (vip) payForVip()
        val main = startedActivity(MainActivity::class.java)
        // Waits for the user data, the welcome dialog and a session whose VIP state matches vip.
        idleUntil { main.viewModel.userState.value!!.isNotEmpty() && shownDialog() != null && main.viewModel.getSession()!!.isVip == vip }
        shownDialog()!!.dismiss()  // the welcome
        ShadowChoreographer.setPaused(true)  // frames only as the clock moves: the rings pulse forever
        return main
    }

    /**
     * idleUntil, moving the clock a frame at a time: while the rings pulse, a running Choreographer
     * never lets idle() end, and a paused one holds the queue until its next frame.
     */
    private fun await(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); done() }

    /** The activity main started last (of class [type]) returns RESULT_OK. */
    private fun returnOk(main: MainActivity, type: String?) {
        // One frame step runs first, so any start the last click queued has been made before it is
        // read.
        await { true }
        val started = shadowOf(app).nextStartedActivity
        // type is null for an intent with no component, such as the VPN consent.
        assertEquals(type, started.component?.className)
        // Hands the result to main as if the started screen had finished with RESULT_OK and no
        // data.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null)
    }

    private fun payForVip() {
        // A fresh repository finds the saved session and creates an order; markPaid returning
        // false means the trade was not found and fails the test.
        val trade = runBlocking { ApiRepository(app).createPayment("40.00", "quarter", "wxpay") }
        assertTrue(standIn.server.markPaid((trade as ApiResult.Success).data.data.tradeNo))
    }

    /**
     * Builds the service from intent, runs onCreate and then onStartCommand with flags 0 and the
     * given startId.
     */
    private fun runService(intent: Intent, startId: Int) =
        Robolectric.buildService(VpnTunnelService::class.java, intent).create().startCommand(0, startId)

    private fun serve(server: ServerSocket, body: (Socket) -> Unit) = server.also {
        // Accepts connections on a daemon thread, handing each one to its own daemon thread that
        // closes it after body. Closing the server makes accept throw IOException, which ends the
        // loop.
        thread(isDaemon = true) {
            try { while (true) server.accept().let { s -> thread(isDaemon = true) { s.use(body) } } } catch (e: IOException) {}
        }
    }

    /** An IPv4 packet from 10.0.0.1:40000 to 127.0.0.1:port (checksums left 0: the relay does not check them). */
    private fun packet(proto: Int, port: Int, seq: Int = 0, ack: Int = 0, flags: Int = 0, data: ByteArray = ByteArray(0)): ByteArray {
        // The packet is a 20-byte IPv4 header, then a 20-byte TCP or 8-byte UDP header, then data;
        // a TCP packet carrying "hello" is 45 bytes.
        val size = 20 + (if (proto == 6) 20 else 8) + data.size
        // 0x45 is version 4 with a five-word header. The zero int covers the identification and
        // fragment fields, and 64 is the TTL.
        val b = ByteBuffer.allocate(size).put(0x45).put(0).putShort(size.toShort()).putInt(0).put(64).put(proto.toByte())
            .putShort(0).put(byteArrayOf(10, 0, 0, 1, 127, 0, 0, 1)).putShort(40000.toShort()).putShort(port.toShort())
        // 0x50 sets a five-word TCP header, and window -1 is written as 0xFFFF. The last zero int
        // is the checksum and urgent pointer. The UDP branch writes its length and a zero
        // checksum.
        if (proto == 6) b.putInt(seq).putInt(ack).put(0x50).put(flags.toByte()).putShort(-1).putInt(0)
        else b.putShort((size - 20).toShort()).putShort(0)
        return b.put(data).array()
    }

    /** The next packet the tunnel writes, its IP checksum (and TCP checksum) checked. */
    private fun read(tun: DataInputStream): ByteBuffer {
        val head = ByteArray(4).also { tun.readFully(it) }
        // Bytes 2 and 3 hold the total length, read as unsigned. copyOf widens the four bytes
        // already read to the full packet size.
        val p = head.copyOf(ByteBuffer.wrap(head).getShort(2).toInt() and 0xFFFF)
        tun.readFully(p, 4, p.size - 4)
        // Summing a header that already holds its checksum gives 0 when that checksum is right.
        assertEquals(0, runtime.NetChecksum.ipChecksum(p.copyOf(20)))
        // Only TCP is checked. The pseudo-header addresses are reversed from packet() because
        // these are the tunnel's replies.
        if (p[9].toInt() == 6) assertEquals(0, runtime.NetChecksum.tcpChecksum("127.0.0.1", "10.0.0.1", p.copyOfRange(20, p.size)))
        return ByteBuffer.wrap(p)
    }
}

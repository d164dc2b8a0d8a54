package com.selveto.app.tunnel

import android.net.VpnService
import app.tunnel.TcpConnection
import config.VlessParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import runtime.NetChecksum
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/** The rules the tunnel rests on: share-link parsing, Internet checksums, TCP sequence arithmetic. */
@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {

    @Test
    fun vlessLinks() {
        // Percent-escapes are decoded in the fragment, pbk and path, and the IPv6 host loses its
        // brackets.
        val full = VlessParser.parse("vless://0f6d-11@[2001:db8::1]:8443?encryption=none&flow=xtls-rprx-vision" +
            "&security=reality&sni=a.example&fp=firefox&pbk=Pk%2B1&sid=ab12&type=grpc&path=%2Fws&host=h.example" +
            "&serviceName=svc&allowInsecure=1#Tokyo%201")!!
        assertEquals(listOf("Tokyo 1", "2001:db8::1", "8443", "0f6d-11", "xtls-rprx-vision", "none", "grpc", "reality",
            "a.example", "firefox", "Pk+1", "ab12", "/ws", "h.example", "svc", "true", "Tokyo 1"),
            with(full) { listOf(name, serverAddress, "$serverPort", uuid, flow, encryption, network, security, sni,
                fingerprint, publicKey, shortId, path, host, grpcServiceName, "$insecure", remark) })

        val minimal = VlessParser.parse("VLESS://u@node.example")!!  // ConfigItem's defaults fill the rest
        // Upper-case VLESS is accepted. With no fragment, the name falls back to New Server and
        // the remark stays empty.
        assertEquals(listOf("New Server", "node.example", "443", "u", "", "none", "tcp", "tls", "chrome", "false", ""),
            with(minimal) { listOf(name, serverAddress, "$serverPort", uuid, flow, encryption, network, security,
                fingerprint, "$insecure", remark) })
        assertTrue(minimal.id != VlessParser.parse("vless://u@node.example")!!.id)  // a fresh id each time

        // Rejected: another scheme, no user, an empty host, a port outside 1..65535 or not a
        // number, a bad escape in the name, and an empty string.
        for (bad in listOf("vmess://u@h:1", "vless://h:443", "vless://u@:443", "vless://u@h:0", "vless://u@h:65536",
                "vless://u@h:port", "vless://u@h:1#%zz", "")) {
            assertNull(bad, VlessParser.parse(bad))
        }
    }

    @Test
    fun checksumsOfKnownPackets() {
        // RFC 791 header 192.168.0.1 -> 192.168.0.199, checksum 0xB861
        assertEquals(0xB861, NetChecksum.ipChecksum(hex("450000730000400040110000c0a80001c0a800c7")))
        // TCP PSH+ACK 1234 -> 80 with the odd-length payload "abc" (padded with a zero byte), over the pseudo-header
        val segment = hex("04d200500000000100000000" + "5018ffff00000000") + "abc".toByteArray()
        assertEquals(0x642B, NetChecksum.tcpChecksum("192.168.0.1", "192.168.0.199", segment))
        // a carry out of the top bit folds back in: 0xFFFF + 0x0001 = 0x0001 after folding
        assertEquals(0xFFFE, NetChecksum.ipChecksum(hex("ffff0001")))
    }

    @Test
    fun tcpSequenceAndAckWrapAt32Bits() {
        val tun = File.createTempFile("tun", ".bin").apply { deleteOnExit() }
        // Made with the client's SYN seq 0xFFFFFFFF. The relay picks its own initial seq, so only
        // seqNum = initialSeq + 1 is checked.
        val conn = TcpConnection("10.0.0.1", 40000, "1.2.3.4", 80, 0xFFFFFFFFL, FileOutputStream(tun),
            VpnService(), 0, AtomicBoolean(true))
        assertEquals(0L, conn.ackNum)  // the SYN takes one number: 0xFFFFFFFF + 1 wraps to 0
        assertEquals((conn.initialSeq + 1) and 0xFFFFFFFFL, conn.seqNum)

        // 0xFFFFFFFE + 5 wraps to 3, the ack in the first packet written.
        conn.sendPayload(ByteArray(5), 0xFFFFFFFEL)  // acknowledged up to 0xFFFFFFFE + 5
        // Ten bytes from 0xFFFFFFFA end at 0x100000004, kept to 32 bits as 4.
        conn.seqNum = 0xFFFFFFFAL
        conn.sendDataPacket("0123456789".toByteArray())
        assertEquals(4L, conn.seqNum)
        conn.closeSocket()
        conn.sendPayload(ByteArray(7), 100)  // a closed flow acknowledges nothing more

        val written = ByteBuffer.wrap(tun.readBytes())
        // A pure ACK is 40 bytes and the data packet 40 + 10 = 50. Nothing else is written, so the
        // closed flow wrote nothing.
        val ack = ByteArray(40).also { written.get(it) }
        val data = ByteArray(50).also { written.get(it) }
        assertEquals(0, written.remaining())
        assertEquals(3, ByteBuffer.wrap(ack).getInt(28))
        // 0x10 is ACK alone.
        assertEquals(0x10, ack[33].toInt())
        // getInt reads the numbers as signed, so 0xFFFFFFFA compares as its Int.
        assertEquals(0xFFFFFFFA.toInt(), ByteBuffer.wrap(data).getInt(24))
        assertEquals(3, ByteBuffer.wrap(data).getInt(28))
        assertEquals(50, ByteBuffer.wrap(data).getShort(2).toInt())
        for (p in listOf(ack, data)) {
            assertEquals(0, NetChecksum.ipChecksum(p.copyOf(20)))
            assertEquals(0, NetChecksum.tcpChecksum("1.2.3.4", "10.0.0.1", p.copyOfRange(20, p.size)))
        }
    }

    @Test
    fun segmentThatFindsTheQueueFullIsNotAcknowledged() {
        val tun = File.createTempFile("tun", ".bin").apply { deleteOnExit() }
        val conn = TcpConnection("10.0.0.1", 40000, "1.2.3.4", 80, 0L, FileOutputStream(tun), VpnService(), 0, AtomicBoolean(true))
        for (seq in 1L..128L) conn.sendPayload(ByteArray(1), seq)  // the flow is not up yet: queued and acknowledged
        conn.sendPayload(ByteArray(1), 129L)
        assertEquals(129L, conn.ackNum)  // the 129th is not, so the app sends it again
        // 128 ACKs of 40 bytes each. The segment that found the queue full wrote nothing.
        assertEquals(128 * 40L, tun.length())
    }

    /**
     * Two hex digits make a byte. An odd last digit is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}

/*
 * Tracks one TCP flow taken from the TUN device and builds the IPv4/TCP packets that answer the
 * app. sendPayload acknowledges each segment from the app, then either writes its bytes to the
 * outbound socket or, while connected is unset, holds them in pendingQueue. sendDataPacket wraps
 * bytes coming back from the remote side as PSH+ACK segments. Both methods share seqNum and
 * ackNum, which are kept within 32 bits. Every packet goes through writeToTun, which locks tunOut
 * so packets written from different threads do not interleave.
 */
package app.tunnel;

import android.net.VpnService;
import android.util.Log;



import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import runtime.NetChecksum;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


public final class TcpConnection {

    public final String srcIp;

    public final int srcPort;

    public final String dstIp;

    public final int dstPort;

    public final FileOutputStream tunOut;

    public final VpnService vpnService;

    public final int tunnelIndex;

    public final AtomicBoolean running;

    public final String logTag;

    /**
     * Next sequence number for packets sent to the app; only sendDataPacket advances it, by the
     * number of data bytes sent.
     */
    public long seqNum;

    /**
     * Next byte expected from the app; it starts one past the app's SYN sequence and sendPayload
     * resets it from each segment.
     */
    public long ackNum;

    public final long initialSeq;

    /**
     * Holds up to 128 payloads that arrive before the outbound socket is connected.
     */
    public final LinkedBlockingQueue pendingQueue;

    public final AtomicBoolean connected;

    /**
     * Set by closeSocket; once set, sendPayload drops every segment.
     */
    public final AtomicBoolean closed;

    public Socket socket;

    public OutputStream socketOut;

    public TcpConnection(String srcIp, int srcPort, String dstIp, int dstPort, long remoteSeq,
                         FileOutputStream tunOut, VpnService vpnService, int tunnelIndex,
                         AtomicBoolean running) {
        Intrinsics.checkNotNullParameter(srcIp, "srcIp");
        Intrinsics.checkNotNullParameter(dstIp, "dstIp");
        Intrinsics.checkNotNullParameter(vpnService, "");
        Intrinsics.checkNotNullParameter(running, "running");
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
        this.tunOut = tunOut;
        this.vpnService = vpnService;
        this.tunnelIndex = tunnelIndex;
        this.running = running;
        this.logTag = "TcpConn";
        // The 32-bit initial sequence comes from the clock, and seqNum starts one higher because
        // the SYN counts as one byte. A remoteSeq of 0xFFFFFFFF makes ackNum wrap to 0.
        this.initialSeq = System.nanoTime() & 0xFFFFFFFFL;
        this.seqNum = (initialSeq + 1) & 0xFFFFFFFFL;
        this.ackNum = (remoteSeq + 1) & 0xFFFFFFFFL;
        this.pendingQueue = new LinkedBlockingQueue(128);
        this.connected = new AtomicBoolean(false);
        this.closed = new AtomicBoolean(false);
    }

    public final void closeSocket() {
        // getAndSet lets only the first call close the socket, so later calls return at once.
        if (closed.getAndSet(true)) return;
        try {
            Socket socket = this.socket;
            if (socket != null) socket.close();
        } catch (Exception e) { /* ignore */ }
    }

    public final void sendPayload(byte[] payload, long seq) {
        if (closed.get()) return;
        // A segment that the full queue cannot take is not acknowledged, so the app sends it again.
        if (!connected.get() && pendingQueue.remainingCapacity() == 0) {
            Log.w(logTag, "queue full " + dstIp + ":" + dstPort);
            return;
        }
        // The ack covers the whole segment and wraps at 2^32: seq 1000 with 500 bytes gives 1500,
        // and seq 0xFFFFFF00 with 0x200 bytes gives 0x100.
        ackNum = (seq + payload.length) & 0xFFFFFFFFL;

        // Build TCP ACK
        byte[] ipHeader = new byte[20];
        byte[] tcpHeader = new byte[20];

        // IP header
        ipHeader[0] = (byte) 0x45;
        ipHeader[8] = 64;         // TTL
        ipHeader[9] = 6;           // TCP

        // Total length = 40 (headers only)
        ipHeader[2] = 0;
        ipHeader[3] = 40;

        // The reply travels from the remote host back to the app, so dstIp fills the IP source
        // field at offset 12 and srcIp the destination at offset 16. Each dotted part becomes one
        // byte.
        int dstIndex = 0;
        for (Object element : StringsKt.split(dstIp, new String[]{"."}, false, 0)) {
            int dstPrev = dstIndex;
            dstIndex = dstIndex + 1;
            if (dstPrev < 0) CollectionsKt.throwIndexOverflow();
            ipHeader[12 + dstIndex - 1] = (byte) Integer.parseInt((String) element);
        }
        int srcIndex = 0;
        for (Object element : StringsKt.split(srcIp, new String[]{"."}, false, 0)) {
            int srcPrev = srcIndex;
            srcIndex = srcIndex + 1;
            if (srcPrev < 0) CollectionsKt.throwIndexOverflow();
            ipHeader[16 + srcIndex - 1] = (byte) Integer.parseInt((String) element);
        }
        // The IP checksum is computed while bytes 10 and 11 are still zero, then stored big-endian
        // in them.
        int iSum = NetChecksum.ipChecksum(ipHeader);
        ipHeader[10] = (byte) (iSum >> 8);
        ipHeader[11] = (byte) (iSum & 0xFF);

        // TCP header
        tcpHeader[0] = (byte) (dstPort >> 8);
        tcpHeader[1] = (byte) (dstPort & 0xFF);
        // The app's port goes in the destination field and the remote port in the source field
        // just written, matching the reversed addresses.
        tcpHeader[2] = (byte) (srcPort >> 8);
        tcpHeader[3] = (byte) (srcPort & 0xFF);
        tcpHeader[4] = (byte) (seqNum >> 24);
        tcpHeader[5] = (byte) (seqNum >> 16);
        tcpHeader[6] = (byte) (seqNum >> 8);
        tcpHeader[7] = (byte) (seqNum);
        tcpHeader[8] = (byte) (ackNum >> 24);
        tcpHeader[9] = (byte) (ackNum >> 16);
        tcpHeader[10] = (byte) (ackNum >> 8);
        tcpHeader[11] = (byte) (ackNum);
        tcpHeader[12] = (byte) (0x50);  // Data offset=5*4=20 bytes
        tcpHeader[13] = (byte) (0x10);  // ACK flag
        tcpHeader[14] = (byte) 0xFF;
        tcpHeader[15] = (byte) 0xFF;  // Window

        // The TCP checksum covers only the 20-byte header, since this ACK carries no data, and
        // uses the same reversed address pair as the IP header.
        int tSum = NetChecksum.tcpChecksum(dstIp, srcIp, tcpHeader);
        tcpHeader[16] = (byte) (tSum >> 8);
        tcpHeader[17] = (byte) (tSum & 0xFF);

        // The ACK is written before the payload is forwarded or queued, so the app is acknowledged
        // even when the socket write below fails.
        writeToTun(ArraysKt.plus(ipHeader, tcpHeader));

        // Once connected, bytes go straight to the socket, and a write failure closes it so that
        // closed stops later segments. Before that, the payload joins pendingQueue, which the
        // capacity check above leaves room for.
        if (connected.get()) {
            try {
                OutputStream out = socketOut;
                if (out != null) out.write(payload);
                OutputStream out2 = socketOut;
                if (out2 != null) out2.flush();
            } catch (Exception e) {
                closeSocket();
            }
        } else {
            pendingQueue.offer(payload);
        }
    }

    public final void sendDataPacket(byte[] data) {
        // The length includes both 20-byte headers: 1000 data bytes give 1040, written as 0x04
        // 0x10.
        int totalLen = data.length + 40; // IP+TCP headers

        // IP header
        byte[] ipHeader = new byte[20];
        ipHeader[0] = 0x45;
        ipHeader[8] = 64;         // TTL
        ipHeader[9] = 6;           // TCP protocol
        ipHeader[2] = (byte) (totalLen >> 8);
        ipHeader[3] = (byte) (totalLen & 0xFF);

        int dstIndex = 0;
        for (Object element : StringsKt.split(dstIp, new String[]{"."}, false, 0)) {
            int dstPrev = dstIndex;
            dstIndex = dstIndex + 1;
            if (dstPrev < 0) CollectionsKt.throwIndexOverflow();
            ipHeader[12 + dstIndex - 1] = (byte) Integer.parseInt((String) element);
        }
        int srcIndex = 0;
        for (Object element : StringsKt.split(srcIp, new String[]{"."}, false, 0)) {
            int srcPrev = srcIndex;
            srcIndex = srcIndex + 1;
            if (srcPrev < 0) CollectionsKt.throwIndexOverflow();
            ipHeader[16 + srcIndex - 1] = (byte) Integer.parseInt((String) element);
        }
        int iSum = NetChecksum.ipChecksum(ipHeader);
        ipHeader[10] = (byte) (iSum >> 8);
        ipHeader[11] = (byte) (iSum & 0xFF);

        // TCP header with PSH+ACK
        byte[] tcpHeader = new byte[20];
        tcpHeader[0] = (byte) (dstPort >> 8);
        tcpHeader[1] = (byte) (dstPort & 0xFF);
        tcpHeader[2] = (byte) (srcPort >> 8);
        tcpHeader[3] = (byte) (srcPort & 0xFF);
        tcpHeader[4] = (byte) (seqNum >> 24);
        tcpHeader[5] = (byte) (seqNum >> 16);
        tcpHeader[6] = (byte) (seqNum >> 8);
        tcpHeader[7] = (byte) (seqNum);
        tcpHeader[8] = (byte) (ackNum >> 24);
        tcpHeader[9] = (byte) (ackNum >> 16);
        tcpHeader[10] = (byte) (ackNum >> 8);
        tcpHeader[11] = (byte) (ackNum);
        tcpHeader[12] = (byte) (0x50);  // Data offset=5*4=20 bytes
        tcpHeader[13] = (byte) (0x18);  // PSH + ACK
        tcpHeader[14] = (byte) 0xFF;
        tcpHeader[15] = (byte) 0xFF;  // Window = 65535

        // Build full packet
        byte[] tcpFull = new byte[tcpHeader.length + data.length];
        // The TCP checksum must cover the payload, so header and data are joined before it is
        // computed and the result is patched into bytes 16 and 17.
        System.arraycopy(tcpHeader, 0, tcpFull, 0, tcpHeader.length);
        System.arraycopy(data, 0, tcpFull, tcpHeader.length, (data.length - 0));

        int tSum = NetChecksum.tcpChecksum(dstIp, srcIp, tcpFull);
        tcpFull[16] = (byte) (tSum >> 8);
        tcpFull[17] = (byte) (tSum & 0xFF);

        writeToTun(ArraysKt.plus(ipHeader, tcpFull));
        // seqNum advances only after the packet is written, by the data length modulo 2^32, so the
        // next segment continues where this one ended.
        seqNum = (seqNum + data.length) & 0xFFFFFFFFL;
    }

    public final void writeToTun(byte[] packet) {
        try {
            // The lock on tunOut is shared with Tun2SocksRelay's DNS replies, which synchronize on
            // the same stream; write errors are dropped without a log.
            synchronized (tunOut) {
                tunOut.write(packet);
                tunOut.flush();
            }
        } catch (Exception e) { /* ignore */ }
    }
}

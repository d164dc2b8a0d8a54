/*
 * Reads packets from the TUN file descriptor and sends each IPv4 packet on by protocol. Each UDP
 * packet gets its own relay thread. Each TCP flow gets a TcpConnection in relay.connections, keyed
 * by its address pair, and a carry thread that joins the flow to the SOCKS5 port. The read loop
 * and the carry threads share each connection's fields by locking on the connection object. Both
 * sides change seqNum and ackNum, and segments without data go back to the app through reply. When
 * the loop ends, every socket still in the map is closed and the map is emptied.
 */
package app.tunnel;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import runtime.NetChecksum;

/**
 * The TUN read loop of {@link Tun2SocksRelay}: reads IPv4 packets from the TUN descriptor while the
 * relay runs. TCP is ended here and carried on through the SOCKS5 port (one {@link TcpConnection} per
 * flow); UDP to port 53 goes to {@link DnsRelayTask}, other UDP to {@link UdpRelayTask}.
 */
public final class PacketRelayTask implements Runnable {

    /**
     * TCP header flag bits, as found in byte 13 of the TCP header.
     */
    private static final int FIN = 0x01, SYN = 0x02, RST = 0x04, ACK = 0x10;

    public final Tun2SocksRelay relay;

    /**
     * index is accepted and not kept; the task needs only the relay, for its descriptor, running
     * flag, connection map and VPN service.
     */
    public PacketRelayTask(int index, Tun2SocksRelay relay) {
        this.relay = relay;
    }

    @Override
    public final void run() {
        FileInputStream tunIn = new FileInputStream(relay.tunFd.getFileDescriptor());
        FileOutputStream tunOut = new FileOutputStream(relay.tunFd.getFileDescriptor());
        // A TUN read gives one packet; a stream may give several at once or part of one.
        byte[] buf = new byte[65536 + 40];
        // len counts the bytes buffered but not yet handled; reads append after them.
        int len = 0;
        try {
            while (relay.running.get()) {
                // The loop re-checks relay.running only after each read returns, so it stops after
                // the next read or when the read fails.
                int n = tunIn.read(buf, len, buf.length - len);
                if (n < 0) break;
                len += n;
                int size;
                // Packets are taken off only when a whole one is buffered. For example, 0x00 0x3C
                // in bytes 2-3 give 60, so nothing happens until len reaches 60.
                while (len >= 20 && len >= (size = packetSize(buf))) {
                    if (size < 20) {
                        len = 0;  // not an IP packet: drop what is buffered
                        break;
                    }
                    // The packet is copied out because the buffer is shifted next and reused by
                    // the next read.
                    handlePacket(Arrays.copyOf(buf, size), tunOut);
                    len -= size;
                    // The bytes after the packet move to the front so the next packet starts at
                    // index 0.
                    System.arraycopy(buf, size, buf, 0, len);
                }
            }
        } catch (IOException e) {
            Log.w(relay.logTag, "TUN read: " + e.getMessage());
        }
        // This runs once the loop ends, on a stop, an end of stream or an IOException, so no
        // remote socket outlives the relay.
        for (Object conn : relay.connections.values()) {
            ((TcpConnection) conn).closeSocket();
        }
        relay.connections.clear();
    }

    /**
     * Gives the total length of the packet at the start of p. For IPv4 this is the 16-bit
     * total-length field. For IPv6 it is 40 plus the payload length. Any other version gives 0,
     * which the read loop treats as garbage.
     */
    private static int packetSize(byte[] p) {
        int version = (p[0] >> 4) & 0x0F;
        if (version == 4) return ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
        if (version == 6) return 40 + (((p[4] & 0xFF) << 8) | (p[5] & 0xFF));
        return 0;
    }

    private void handlePacket(byte[] p, FileOutputStream tunOut) {
        if (((p[0] >> 4) & 0x0F) != 4) return;  // the tunnel carries IPv4 only
        // IHL counts 32-bit words, so 0x45 gives 5 × 4 = 20 bytes. The ports sit at the same
        // offsets in both UDP and TCP headers.
        int ihl = (p[0] & 0x0F) * 4;
        String srcIp = address(p, 12);
        String dstIp = address(p, 16);
        int srcPort = u16(p, ihl);
        int dstPort = u16(p, ihl + 2);
        if (p[9] == 17) {
            // The UDP header is 8 bytes, so the payload starts 8 bytes past the IP header.
            byte[] payload = Arrays.copyOfRange(p, ihl + 8, p.length);
            Runnable task = dstPort == 53
                    ? new DnsRelayTask(relay, payload, dstIp, srcIp, srcPort, tunOut)
                    : new UdpRelayTask(relay, payload, srcIp, srcPort, dstIp, dstPort, tunOut);
            // Each datagram runs on a fresh thread, so a slow reply never holds up the TUN read
            // loop.
            new Thread(task).start();
        } else if (p[9] == 6) {
            // The 32-bit sequence number is built from two 16-bit halves into a long, so values
            // above 2^31 stay positive.
            long seq = ((long) u16(p, ihl + 4) << 16) | u16(p, ihl + 6);
            int flags = p[ihl + 13] & 0xFF;
            // The data offset sits in the high nibble in 32-bit words. Shifting the masked byte
            // right by 2 gives bytes directly, so 0x50 gives 20.
            byte[] payload = Arrays.copyOfRange(p, ihl + ((p[ihl + 12] & 0xF0) >> 2), p.length);
            String key = srcIp + ":" + srcPort + "-" + dstIp + ":" + dstPort;
            TcpConnection conn = (TcpConnection) relay.connections.get(key);
            if (conn == null) {
                // Only a bare SYN opens a flow. Any other segment for an unknown key is dropped
                // with no reply.
                if ((flags & SYN) == 0 || (flags & ACK) != 0) return;
                // The connection is stored before the SYN-ACK goes out and before carry starts.
                // The app's next segments therefore find it, and their data can be queued until
                // the SOCKS connection is up.
                conn = new TcpConnection(srcIp, srcPort, dstIp, dstPort, seq, tunOut, relay.vpnService,
                        relay.connections.size(), relay.running);
                relay.connections.put(key, conn);
                reply(conn, conn.initialSeq, SYN | ACK);
                TcpConnection flow = conn;
                new Thread(() -> carry(flow, key)).start();
                return;
            }
            // This lock is the same one carry takes. A segment from the app is therefore never
            // handled between carry flushing the queue and setting connected, or in the middle of
            // a sendDataPacket.
            synchronized (conn) {
                if ((flags & RST) != 0) {
                    conn.closeSocket();
                    relay.connections.remove(key);
                    return;
                }
                // sendPayload is given the sender's sequence number along with the data.
                if (payload.length > 0) conn.sendPayload(payload, seq);
                if ((flags & FIN) != 0) {
                    // A FIN takes up one sequence number, so the acknowledgement is past the data
                    // plus 1, wrapped to 32 bits. For example, seq 1000 with 10 data bytes gives
                    // 1011.
                    conn.ackNum = (seq + payload.length + 1) & 0xFFFFFFFFL;
                    if (conn.connected.get() && !conn.closed.get()) {
                        reply(conn, conn.seqNum, ACK);  // half-close: the remote side may still answer
                        try {
                            // shutdownOutput passes the app's FIN on to the remote side while
                            // leaving the socket readable. The flow stays in the map until carry
                            // sees the remote side end.
                            conn.socket.shutdownOutput();
                        } catch (IOException e) {
                            conn.closeSocket();
                        }
                        return;
                    }
                    boolean open = !conn.closed.get();  // else the remote side's FIN went out already
                    reply(conn, conn.seqNum, open ? FIN | ACK : ACK);
                    // Our FIN takes up one sequence number of our own, so seqNum moves past it.
                    if (open) conn.seqNum = (conn.seqNum + 1) & 0xFFFFFFFFL;
                    conn.closeSocket();
                    relay.connections.remove(key);
                }
            }
        }
    }

    /** Connects the flow through the SOCKS5 port, then pumps what the remote side sends back into the TUN. */
    private void carry(TcpConnection conn, String key) {
        try {
            Socket socket = new Socket();
            conn.socket = socket;
            relay.vpnService.protect(socket);
            socket.connect(new InetSocketAddress("", relay.dnsPort), 5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // SOCKS5 greeting: version 5, one method, method 0 (no authentication). The two-byte
            // answer holds the version and the chosen method.
            out.write(new byte[]{0x05, 0x01, 0x00});
            out.flush();
            byte[] hsReply = new byte[2];
            in.readFully(hsReply);
            // SOCKS5 CONNECT request: version 5, command 1, reserved 0, address type 1 (IPv4),
            // then four address bytes and the port in big-endian. For example, port 443 gives 0x01
            // 0xBB.
            byte[] request = new byte[]{0x05, 0x01, 0x00, 0x01, 0, 0, 0, 0,
                    (byte) (conn.dstPort >> 8), (byte) (conn.dstPort & 0xFF)};
            String[] parts = conn.dstIp.split("\\.");
            for (int i = 0; i < 4; i++) request[4 + i] = (byte) Integer.parseInt(parts[i]);
            out.write(request);
            out.flush();
            // For an IPv4 bound address the reply is 10 bytes: 4 header bytes, 4 address bytes and
            // 2 port bytes. Both replies are read whole before either status byte is checked.
            byte[] connReply = new byte[10];
            in.readFully(connReply);
            if (hsReply[1] != 0 || connReply[1] != 0) throw new IOException("SOCKS refused " + conn.dstIp + ":" + conn.dstPort);
            synchronized (conn) {
                conn.socketOut = out;
                // Data the app sent before the connection was up waits in pendingQueue. It is
                // written in arrival order before connected turns true, so later data cannot
                // overtake it.
                for (Object data; (data = conn.pendingQueue.poll()) != null; ) out.write((byte[]) data);
                out.flush();
                conn.connected.set(true);
            }
            byte[] buf = new byte[1460];  // MTU 1500 less the IP and TCP headers
            // read returns -1 when the remote side closes, which ends the pump. Each chunk becomes
            // one data segment to the app.
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (conn) {
                    conn.sendDataPacket(Arrays.copyOf(buf, n));
                }
            }
        } catch (IOException e) {
            Log.w(conn.logTag, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        synchronized (conn) {
            if (!conn.closed.get()) {
                // The remote side closed after a successful connect, so a FIN-ACK is sent. If the
                // app has already half-closed, the flow is finished and leaves the map. Otherwise
                // it stays so that the app's FIN is still answered in handlePacket.
                if (conn.connected.get()) {
                    reply(conn, conn.seqNum, FIN | ACK);
                    conn.seqNum = (conn.seqNum + 1) & 0xFFFFFFFFL;
                    if (conn.socket.isOutputShutdown()) relay.connections.remove(key);
                } else {
                    // The connect or SOCKS setup failed before any data moved, so the app's
                    // connection is reset and forgotten.
                    reply(conn, conn.seqNum, RST | ACK);
                    relay.connections.remove(key);
                }
            }
            conn.closeSocket();
        }
    }

    /** Writes a segment without data from the remote side of conn to the app. */
    private static void reply(TcpConnection conn, long seq, int flags) {
        // Builds a 40-byte IPv4 packet: version 4 with a 5-word header, total length 40, TTL 64,
        // protocol 6. The source is the remote address and the destination is the app, so the
        // packet looks like it came from the remote side.
        byte[] ipHeader = new byte[20];
        ipHeader[0] = 0x45;
        ipHeader[3] = 40;
        ipHeader[8] = 64;
        ipHeader[9] = 6;
        String[] dst = conn.dstIp.split("\\.");
        String[] src = conn.srcIp.split("\\.");
        for (int i = 0; i < 4; i++) {
            ipHeader[12 + i] = (byte) Integer.parseInt(dst[i]);
            ipHeader[16 + i] = (byte) Integer.parseInt(src[i]);
        }
        // The checksum is computed with its own field still zero and then stored in bytes 10-11.
        int iSum = NetChecksum.ipChecksum(ipHeader);
        ipHeader[10] = (byte) (iSum >> 8);
        ipHeader[11] = (byte) (iSum & 0xFF);
        byte[] tcpHeader = new byte[20];
        // The ports are swapped the same way as the addresses: the remote port is the source and
        // the app's port is the destination.
        tcpHeader[0] = (byte) (conn.dstPort >> 8);
        tcpHeader[1] = (byte) (conn.dstPort & 0xFF);
        tcpHeader[2] = (byte) (conn.srcPort >> 8);
        tcpHeader[3] = (byte) (conn.srcPort & 0xFF);
        for (int i = 0; i < 4; i++) {
            // seq and conn.ackNum are written big-endian, with the most significant byte first.
            tcpHeader[4 + i] = (byte) (seq >> (24 - 8 * i));
            tcpHeader[8 + i] = (byte) (conn.ackNum >> (24 - 8 * i));
        }
        // 0x50 is a data offset of 5 words (20 bytes, no options). Bytes 14-15 set the largest
        // window, 65535.
        tcpHeader[12] = 0x50;
        tcpHeader[13] = (byte) flags;
        tcpHeader[14] = (byte) 0xFF;
        tcpHeader[15] = (byte) 0xFF;
        int tSum = NetChecksum.tcpChecksum(conn.dstIp, conn.srcIp, tcpHeader);
        tcpHeader[16] = (byte) (tSum >> 8);
        tcpHeader[17] = (byte) (tSum & 0xFF);
        conn.writeToTun(ArraysKt.plus(ipHeader, tcpHeader));
    }

    /**
     * Formats the four bytes at offset as a dotted IPv4 address. The same strings are split and
     * parsed back in reply and carry.
     */
    private static String address(byte[] p, int offset) {
        return (p[offset] & 0xFF) + "." + (p[offset + 1] & 0xFF) + "." + (p[offset + 2] & 0xFF) + "." + (p[offset + 3] & 0xFF);
    }

    /**
     * Reads an unsigned big-endian 16-bit value, giving 0 to 65535.
     */
    private static int u16(byte[] p, int offset) {
        return ((p[offset] & 0xFF) << 8) | (p[offset + 1] & 0xFF);
    }
}

/*
 * Relays DNS queries captured on the TUN device through a local SOCKS5 proxy and writes the
 * answers back as built IPv4/UDP packets. forwardDnsOverTcp sends a query through a SOCKS CONNECT
 * to port 53 using DNS's two-byte length framing, and forwardDnsViaSocksUdp uses SOCKS UDP
 * ASSOCIATE instead. Both answer through buildUdpPacket and lock tunOut while writing, the same
 * lock TcpConnection takes. startTunnelThread launches the packet loop on a daemon thread.
 */
package app.tunnel;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.selveto.app.service.VpnTunnelService;



import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import runtime.NetChecksum;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


public final class Tun2SocksRelay {

    public final ParcelFileDescriptor tunFd;

    public final VpnService vpnService;

    /**
     * Port of the local SOCKS5 proxy that both forwarding methods connect to.
     */
    public final int dnsPort;

    public final AtomicBoolean running;

    public final Function1 statusCallback;

    public final String logTag;

    public long rxBytes;

    public long txBytes;

    public final ConcurrentHashMap connections;

    public Tun2SocksRelay(ParcelFileDescriptor tunFd, VpnTunnelService vpnService, AtomicBoolean running) {
        Intrinsics.checkNotNullParameter(vpnService, "");
        Intrinsics.checkNotNullParameter(running, "running");
        this.tunFd = tunFd;
        this.vpnService = vpnService;
        this.dnsPort = 10808;
        this.running = running;
        this.statusCallback = null;
        this.logTag = "";
        this.connections = new ConcurrentHashMap<>();
    }

    /**
     * Builds an IPv4 packet carrying one UDP datagram. A 100-byte payload gives a UDP length of
     * 108 and an IP total of 128, each stored big-endian in two bytes, so the payload must stay at
     * or below 65507 bytes for the lengths to fit.
     */
    public static byte[] buildUdpPacket(String srcIp, int srcPort, String dstIp, int dstPort, byte[] payload) {
        int udpLen = payload.length + 8;
        int ipTotalLen = udpLen + 20;
        byte[] ipHeader = new byte[20];
        ipHeader[0] = 0x45;
        ipHeader[8] = 64;  // TTL
        ipHeader[9] = 17;  // UDP
        ipHeader[2] = (byte) (ipTotalLen >> 8);
        ipHeader[3] = (byte) (ipTotalLen & 0xFF);
        // Addresses are used as given, srcIp at offset 12 and dstIp at offset 16, so callers
        // building a reply pass the DNS server as the source.
        int srcIndex = 0;
        for (Object element : StringsKt.split(srcIp, new String[]{"."}, false, 0)) {
            int srcPrev = srcIndex;
            srcIndex = srcIndex + 1;
            if (srcPrev < 0) CollectionsKt.throwIndexOverflow();
            ipHeader[12 + srcIndex - 1] = (byte) Integer.parseInt((String) element);
        }
        int dstIndex = 0;
        for (Object element : StringsKt.split(dstIp, new String[]{"."}, false, 0)) {
            int dstPrev = dstIndex;
            dstIndex = dstIndex + 1;
            if (dstPrev < 0) CollectionsKt.throwIndexOverflow();
            ipHeader[16 + dstIndex - 1] = (byte) Integer.parseInt((String) element);
        }
        int checksum = NetChecksum.ipChecksum(ipHeader);
        ipHeader[10] = (byte) (checksum >> 8);
        ipHeader[11] = (byte) (checksum & 0xFF);
        byte[] udpHeader = new byte[8];
        udpHeader[0] = (byte) (srcPort >> 8);
        udpHeader[1] = (byte) (srcPort & 0xFF);
        udpHeader[2] = (byte) (dstPort >> 8);
        udpHeader[3] = (byte) (dstPort & 0xFF);
        udpHeader[4] = (byte) (udpLen >> 8);
        udpHeader[5] = (byte) (udpLen & 0xFF);
        // UDP checksum left 0 (disabled)
        return ArraysKt.plus(ArraysKt.plus(ipHeader, udpHeader), payload);
    }

    /**
     * Answers one query by sending it over TCP through the local proxy and writing the reply to
     * the client as UDP. dnsServer must be a dotted IPv4 string with four parts, or parsing throws
     * before the CONNECT is sent.
     */
    public final void forwardDnsOverTcp(byte[] dnsPayload, String dnsServer, String clientIp,
                                  int clientPort, FileOutputStream tunOut) throws IOException {
        Socket socket = new Socket();
        byte[] respData;
        // Closed on every path, a failed connect, read or address included.
        try {
            // protect keeps this socket off the VPN, so its traffic is not routed back into the
            // TUN device.
            vpnService.protect(socket);
            socket.connect(new InetSocketAddress("", dnsPort), 5000);

            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            // SOCKS5 handshake
            out.write(new byte[]{0x05, 0x01, 0x00});
            out.flush();
            byte[] hsReply = new byte[2];
            in.readFully(hsReply);

            // CONNECT to DNS server
            List parts = StringsKt.split(dnsServer, new String[]{"."}, false, 0);
            // The CONNECT request is version 5, command 1, reserved 0 and address type 1 (IPv4),
            // followed by four address bytes and port 53 big-endian as 0, 53.
            out.write(new byte[]{
                    0x05, 0x01, 0x00, 0x01,
                    (byte) Integer.parseInt((String) parts.get(0)),
                (byte) Integer.parseInt((String) parts.get(1)),
                (byte) Integer.parseInt((String) parts.get(2)),
                (byte) Integer.parseInt((String) parts.get(3)),
                0, 53
            });
            out.flush();
            // A reply for an IPv4 address is 10 bytes: four header bytes, four address bytes and
            // two port bytes. readFully blocks until all of them arrive.
            byte[] connReply = new byte[10];
            in.readFully(connReply);

            // Send DNS query
            out.write(new byte[]{(byte) (dnsPayload.length >> 8), (byte) (dnsPayload.length & 0xFF)});
            // The two bytes just written hold the query length, as DNS over TCP requires: a
            // 45-byte query goes out as 0x00 0x2D followed by the query.
            out.write(dnsPayload);
            out.flush();

            // Read DNS response
            byte[] lenBuf = new byte[2];
            in.readFully(lenBuf);
            // The answer uses the same framing: length bytes 0x01 0x02 mean a 258-byte response,
            // which is read in full next.
            int respLen = ((lenBuf[0] & 0xFF) << 8) | (lenBuf[1] & 0xFF);
            respData = new byte[respLen];
            in.readFully(respData);
        } finally {
            socket.close();
        }

        // The reply is addressed as coming from dnsServer port 53 and goes to the client's
        // original port, so it matches the query the client sent.
        byte[] udpResp = buildUdpPacket(dnsServer, 53, clientIp, clientPort, respData);
        synchronized (tunOut) {
            tunOut.write(udpResp);
            tunOut.flush();
        }
    }

    /**
     * Answers one query through SOCKS5 UDP ASSOCIATE. The field this.dnsPort is the proxy port for
     * the control connection, while the parameter dnsPort, which shadows it, is the destination
     * port in the datagram header and the source port of the reply.
     */
    public final void forwardDnsViaSocksUdp(byte[] dnsPayload, String clientIp, int clientPort,
                                      String dnsServer, int dnsPort, FileOutputStream tunOut)
            throws IOException {
        Socket socket = new Socket();
        DatagramSocket udpSocket = null;
        // Both sockets are closed on every path, a failed address or send included.
        try {
            vpnService.protect(socket);
            socket.connect(new InetSocketAddress("", this.dnsPort), 5000);

            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            // SOCKS5 handshake
            out.write(new byte[]{0x05, 0x01, 0x00});
            out.flush();
            byte[] hsReply = new byte[2];
            in.read(hsReply);

            // UDP ASSOCIATE
            out.write(new byte[]{0x05, 0x03, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
            out.flush();
            // The second reply byte is the status; any non-zero value ends the method without
            // writing an answer.
            byte[] udpReply = new byte[10];
            in.read(udpReply);
            if (udpReply[1] != 0) {
                return;
            }
            // The relay port sits big-endian in the last two reply bytes: 0x1F 0x90 gives 8080.
            // The relay address in bytes 4 to 7 is not read.
            int udpRelayPort = ((udpReply[8] & 0xFF) << 8) | (udpReply[9] & 0xFF);

            // A separate protected datagram socket talks to the relay, while the TCP control
            // socket stays open until the finally block, since the association lasts only as long
            // as that connection.
            udpSocket = new DatagramSocket();
            vpnService.protect(udpSocket);
            udpSocket.connect(new InetSocketAddress("", udpRelayPort));

            List parts = StringsKt.split(dnsServer, new String[]{"."}, false, 0);
            // The SOCKS UDP request header is two reserved bytes, fragment 0 and address type 1,
            // then the server's IPv4 address and port, followed directly by the query.
            byte[] socksHeader = new byte[]{
                0, 0, 0, 1,
                (byte) Integer.parseInt((String) parts.get(0)),
                (byte) Integer.parseInt((String) parts.get(1)),
                (byte) Integer.parseInt((String) parts.get(2)),
                (byte) Integer.parseInt((String) parts.get(3)),
                (byte) (dnsPort >> 8), (byte) (dnsPort & 0xFF)
            };
            byte[] socksPacket = ArraysKt.plus(socksHeader, dnsPayload);

            udpSocket.send(new DatagramPacket(socksPacket, socksPacket.length));

            // Waits up to 5000 ms for one datagram. A timeout or any other error is swallowed, and
            // the client gets no reply.
            udpSocket.setSoTimeout(5000);
            byte[] recvBuf = new byte[65535];
            try {
                DatagramPacket reply = new DatagramPacket(recvBuf, recvBuf.length);
                udpSocket.receive(reply);
                byte[] respPayload = reply.getData();
                // The first 10 bytes are the relay's header for an IPv4 source, so the DNS answer
                // runs from offset 10 to the received length.
                int startOffset = 10;
                int endOffset = reply.getLength();
                byte[] dnsResp = ArraysKt.copyOfRange(respPayload, startOffset, endOffset);
                byte[] udpPacket = buildUdpPacket(dnsServer, dnsPort, clientIp, clientPort, dnsResp);
                synchronized (tunOut) {
                    tunOut.write(udpPacket);
                    tunOut.flush();
                }
            } catch (Exception e) { /* Timeout or error */ }
        } finally {
            if (udpSocket != null) udpSocket.close();
            socket.close();
        }
    }

    public final void startTunnelThread() {
        // A daemon thread does not keep the process alive by itself; statusCallback is invoked
        // only when it is non-null.
        Thread thread = new Thread(null, new PacketRelayTask(9, this), "");
        thread.setDaemon(true);
        thread.start();
        Log.i(logTag, "KotlinTun2Socks started");
        Function1 callback = this.statusCallback;
        if (callback != null) {
            callback.invoke("tun2socks thread started");
        }
    }
}

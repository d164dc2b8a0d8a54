/*
 * Stand-in for the VLESS proxy core (a real VLESS client is out of reach here): a SOCKS5 server
 * (RFC 1928, no authentication; CONNECT and UDP ASSOCIATE) on 127.0.0.1 that connects straight to the
 * requested address instead of going through the node in its config. VpnTunnelService starts it with
 * the selected node's config on CONNECT and stops it, with every socket it holds, on DISCONNECT.
 */
package standin;

import android.util.Log;

import config.ConfigItem;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class VlessCoreStandIn {

    private static final String TAG = "VlessCoreStandIn";

    private final ConfigItem config;
    private final int socksPort;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    public VlessCoreStandIn(ConfigItem config, int socksPort) {
        this.config = config;
        this.socksPort = socksPort;
    }

    /** Opens the SOCKS port (throws if it can't) and serves it on a background thread. */
    public synchronized void start() throws IOException {
        server = new ServerSocket(socksPort, 50, InetAddress.getLoopbackAddress());
        Log.i(TAG, "SOCKS5 on 127.0.0.1:" + socksPort + " for node " + config.serverAddress + ":" + config.serverPort);
        ServerSocket listening = server;
        thread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    open.add(client);
                    thread(() -> serve(client));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    public synchronized void stop() {
        close(server);
        for (Closeable c : open) close(c);
        open.clear();
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);  // offered methods
            // Method 0 is chosen whatever the client offered; RFC 1928 has a server reply 0xFF
            // when none of the offered methods is acceptable.
            out.write(new byte[]{5, 0});  // no authentication
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            InetSocketAddress target = readAddress(in);
            if (command == 1) {
                connect(client, target, in, out);
            } else if (command == 3) {
                associate(client, in, out);
            } else {
                out.write(reply(7, null));  // command not supported
            }
        } catch (IOException e) {
            Log.w(TAG, "SOCKS client: " + e);
        } finally {
            close(client);
        }
    }

    private void connect(Socket client, InetSocketAddress target, InputStream in, OutputStream out) throws IOException {
        Socket remote = new Socket();
        open.add(remote);
        try {
            remote.connect(target, 5000);
        } catch (IOException e) {
            out.write(reply(5, null));  // connection refused
            close(remote);
            return;
        }
        out.write(reply(0, (InetSocketAddress) remote.getLocalSocketAddress()));
        Thread back = thread(() -> pump(remote, client));
        pump(client, remote);
        try {
            back.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close(remote);
    }

    /** Copies from one socket to the other until end of stream, then passes the half-close on. */
    private void pump(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    /** UDP ASSOCIATE: relays datagrams while the control connection stays open. */
    private void associate(Socket client, InputStream in, OutputStream out) throws IOException {
        DatagramSocket toClient = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket toTargets = new DatagramSocket();
        open.add(toClient);
        open.add(toTargets);
        AtomicReference<SocketAddress> clientAddress = new AtomicReference<>();
        thread(() -> {
            byte[] buf = new byte[65536];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    toClient.receive(packet);
                    clientAddress.set(packet.getSocketAddress());
                    DataInputStream header = new DataInputStream(new ByteArrayInputStream(buf, 0, packet.getLength()));
                    header.readUnsignedShort();
                    if (header.readUnsignedByte() != 0) continue;  // fragments are not supported
                    InetSocketAddress target = readAddress(header);
                    byte[] data = new byte[header.available()];
                    header.readFully(data);
                    toTargets.send(new DatagramPacket(data, data.length, target));
                }
            } catch (IOException e) {
                // closed
            }
        });
        thread(() -> {
            byte[] buf = new byte[65536];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    toTargets.receive(packet);
                    if (clientAddress.get() == null) continue;
                    byte[] header = reply(0, (InetSocketAddress) packet.getSocketAddress());
                    header[0] = 0;  // RSV RSV FRAG instead of VER REP RSV
                    header[1] = 0;
                    byte[] datagram = Arrays.copyOf(header, header.length + packet.getLength());
                    System.arraycopy(buf, 0, datagram, header.length, packet.getLength());
                    toClient.send(new DatagramPacket(datagram, datagram.length, clientAddress.get()));
                }
            } catch (IOException e) {
                // closed
            }
        });
        out.write(reply(0, (InetSocketAddress) toClient.getLocalSocketAddress()));
        while (in.read() >= 0) {
            // the association lasts as long as this connection
        }
        close(toClient);
        close(toTargets);
    }

    private static InetSocketAddress readAddress(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        InetAddress address;
        if (type == 1 || type == 4) {
            byte[] raw = new byte[type == 1 ? 4 : 16];
            in.readFully(raw);
            address = InetAddress.getByAddress(raw);
        } else if (type == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            address = InetAddress.getByName(new String(name, "US-ASCII"));
        } else {
            throw new IOException("address type " + type);
        }
        return new InetSocketAddress(address, in.readUnsignedShort());
    }

    /** VER REP RSV ATYP=IPv4 ADDR PORT, with the given IPv4 address or 0.0.0.0:0. */
    private static byte[] reply(int rep, InetSocketAddress bound) {
        byte[] r = new byte[]{5, (byte) rep, 0, 1, 0, 0, 0, 0, 0, 0};
        if (bound != null) {
            byte[] raw = bound.getAddress().getAddress();
            if (raw.length == 4) System.arraycopy(raw, 0, r, 4, 4);
            r[8] = (byte) (bound.getPort() >> 8);
            r[9] = (byte) bound.getPort();
        }
        return r;
    }

    private static Thread thread(Runnable body) {
        Thread t = new Thread(body, TAG);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void close(Closeable c) {
        if (c == null) return;
        open.remove(c);
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

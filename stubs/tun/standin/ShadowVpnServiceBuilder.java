/*
 * Stand-in for the TUN device (Robolectric has none): a Robolectric shadow of VpnService.Builder,
 * listed in robolectric.properties (shadows=), that records what the builder is given and whose
 * establish() hands out one end of a loopback socket pair as the TUN descriptor; the relay reads IP
 * packets from it and writes IP packets to it. The other end, peer, is the device side: a run or a
 * test writes IP packets into the tunnel there and reads the answers. Robolectric's own descriptors
 * can't serve: createPipe() is a file read at one end only, createSocketPair() has no working streams.
 */
package standin;

import android.app.PendingIntent;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The builder whose establish() ran last. */
    public static volatile ShadowVpnServiceBuilder established;

    @RealObject
    VpnService.Builder builder;

    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public String session;
    public ProxyInfo httpProxy;
    public PendingIntent configureIntent;
    public SocketChannel peer;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Unchecked here, while Android's setMtu throws IllegalArgumentException for a value of
        // zero or less.
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Stored unchecked, while Android throws IllegalArgumentException on a malformed address
        // or prefix length.
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxyInfo) {
        httpProxy = proxyInfo;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always gives a descriptor, while Android's establish() returns null when the service is
        // not prepared.
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            SocketChannel tun = SocketChannel.open(server.getLocalAddress());
            peer = server.accept();
            tun.setOption(StandardSocketOptions.TCP_NODELAY, true);
            peer.setOption(StandardSocketOptions.TCP_NODELAY, true);
            established = this;
            return new TunDescriptor(tun);
        }
    }

    /** The app's end of the pair: reads and writes go to the socket; close() also ends a pending read. */
    static final class TunDescriptor extends ParcelFileDescriptor {
        final SocketChannel channel;
        final FileDescriptor fd;

        TunDescriptor(SocketChannel channel) {
            super((ParcelFileDescriptor) null);
            this.channel = channel;
            this.fd = fieldOf(channel, "fd");
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public int getFd() {
            return (Integer) fieldOf(fd, "fd");
        }

        @Override
        public void close() throws IOException {
            if (channel.isOpen()) channel.shutdownInput();
            channel.close();
        }
    }

    /** The JDK keeps a socket's descriptor private; sun.misc.Unsafe (module jdk.unsupported) reads it. */
    static <T> T fieldOf(Object owner, String name) {
        try {
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            Field field = owner.getClass().getDeclaredField(name);
            long offset = unsafe.objectFieldOffset(field);
            Object value = field.getType() == int.class ? (Object) unsafe.getInt(owner, offset) : unsafe.getObject(owner, offset);
            @SuppressWarnings("unchecked") T t = (T) value;
            return t;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Carries one UDP datagram from an app to a worker thread, where run passes it to
 * Tun2SocksRelay.forwardDnsViaSocksUdp together with the shared TUN output stream. Failures are
 * logged with the destination address and port instead of being thrown.
 */
package app.tunnel;

import android.util.Log;

import java.io.FileOutputStream;


public final class UdpRelayTask implements Runnable {

    public final Tun2SocksRelay relay;

    public final byte[] payload;

    public final String srcIp;

    public final int srcPort;

    public final String dstIp;

    public final int dstPort;

    public final FileOutputStream tunOut;

    public UdpRelayTask(Tun2SocksRelay relay, byte[] payload, String srcIp, int srcPort,
                        String dstIp, int dstPort, FileOutputStream tunOut) {
        this.relay = relay;
        this.payload = payload;
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
        this.tunOut = tunOut;
    }

    @Override
    public final void run() {
        int srcPort = this.srcPort;
        int dstPort = this.dstPort;
        Tun2SocksRelay relay = this.relay;
        byte[] payload = this.payload;
        String srcIp = this.srcIp;
        String dstIp = this.dstIp;
        FileOutputStream tunOut = this.tunOut;
        try {
            // The sender becomes the reply's destination, and the original destination serves as
            // the server address and port, matching forwardDnsViaSocksUdp's parameter order.
            relay.forwardDnsViaSocksUdp(payload, srcIp, srcPort, dstIp, dstPort, tunOut);
        } catch (Exception e) {
            String message = "UDP " + dstIp + ":" + dstPort + ": " + e.getMessage();
            Log.w(relay.logTag, message);
        }
    }
}

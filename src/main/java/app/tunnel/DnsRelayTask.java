/*
 * Carries one DNS query and its client address to a worker thread, where run hands them to
 * Tun2SocksRelay.forwardDnsOverTcp together with the shared TUN output stream. Any failure is
 * logged under the relay's tag instead of being thrown, so a bad query ends only this task.
 */
package app.tunnel;

import android.util.Log;


import java.io.FileOutputStream;


public final class DnsRelayTask implements Runnable {

    public final Tun2SocksRelay relay;

    public final byte[] payload;

    public final String serverAddr;

    public final String clientAddr;

    public final int clientPort;

    public final FileOutputStream tunOut;

    public DnsRelayTask(Tun2SocksRelay relay, byte[] payload, String serverAddr, String clientAddr,
                        int clientPort, FileOutputStream tunOut) {
        this.relay = relay;
        this.payload = payload;
        this.serverAddr = serverAddr;
        this.clientAddr = clientAddr;
        this.clientPort = clientPort;
        this.tunOut = tunOut;
    }

    @Override
    public final void run() {
        int clientPort = this.clientPort;
        Tun2SocksRelay relay = this.relay;
        byte[] payload = this.payload;
        String serverAddr = this.serverAddr;
        String clientAddr = this.clientAddr;
        FileOutputStream tunOut = this.tunOut;
        try {
            relay.forwardDnsOverTcp(payload, serverAddr, clientAddr, clientPort, tunOut);
        } catch (Exception e) {
            // Catching Exception keeps socket, parse and address errors from escaping run, and no
            // answer packet is written for the query in that case.
            String message = "DNS: " + e.getMessage();
            Log.w(relay.logTag, message);
        }
    }
}

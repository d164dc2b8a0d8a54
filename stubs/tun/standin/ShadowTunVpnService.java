/*
 * Part of the TUN device stand-in: a Robolectric shadow of VpnService, listed in
 * robolectric.properties (shadows=). Android's protect(DatagramSocket) reads the socket's descriptor
 * through an accessor only Android's runtime has; here it succeeds, as Robolectric's protect(Socket)
 * does, so the relay's UDP sockets work on the host.
 */
package standin;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Always true here; Android routes the socket outside the VPN.
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}

/*
 * Coroutine body that configures and establishes the VPN interface for VpnTunnelService and
 * returns its file descriptor, or null. create binds a fresh instance to the same service, and
 * invoke runs that instance at once. The work never suspends, so invokeSuspend finishes in a
 * single pass.
 */
package app.tunnel;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ProxyInfo;
import android.os.ParcelFileDescriptor;
import android.util.Log;


import com.selveto.app.service.VpnTunnelService;
import com.selveto.app.ui.MainActivity;



import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;


/**
 * Build and establish the VPN interface
 */
public final class VpnInterfaceEstablisher extends SuspendLambda implements Function2<Object, Object, Object> {

    public final VpnTunnelService service;

    public VpnInterfaceEstablisher(VpnTunnelService service, Continuation completion) {
        super(2, completion);
        this.service = service;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new VpnInterfaceEstablisher(service, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((VpnInterfaceEstablisher) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        VpnTunnelService tunnelService = this.service;
        ParcelFileDescriptor tunFd = null;
        try {
            // HTTP proxy for apps
            ProxyInfo proxyInfo = ProxyInfo.buildDirectProxy("", 10809, CollectionsKt.listOf(new String[]{"localhost", "127.*", "10.*", "", "172.16.*"}));
            // A /30 address, default routes for all IPv4 and IPv6 traffic and two DNS servers send
            // every app's packets into the TUN device. Excluding this app's own package keeps its
            // proxy sockets off the VPN, and the configure intent opens MainActivity. establish
            // returns null if the interface cannot be created.
            ParcelFileDescriptor tunFd2 = tunnelService.new Builder().setMtu(1500).addAddress("10.0.0.1", 30).addRoute("0.0.0.0", 0).addRoute("::", 0).addDnsServer("8.8.8.8").addDnsServer("1.1.1.1").setSession("VLESS VPN").setHttpProxy(proxyInfo).setConfigureIntent(PendingIntent.getActivity(tunnelService, 0, new Intent(tunnelService, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).addDisallowedApplication(tunnelService.getPackageName()).establish();
            Log.i("VpnTunnelService", "" + String.valueOf(tunFd2 != null ? Integer.valueOf(tunFd2.getFd()) : null));
            tunFd = tunFd2;
            return tunFd;
        } catch (Exception e) {
            // Any builder failure is logged and null is returned, so callers must handle a missing
            // descriptor.
            Log.e("VpnTunnelService", "buildVpnInterface", e);
            return tunFd;
        }
    }
}

/*
 * Holds the state of a suspended VpnTunnelService.waitForPort call between resumptions.
 */
package app.tunnel;


import com.selveto.app.service.VpnTunnelService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VpnServiceContinuation extends ContinuationImpl {

    public final VpnTunnelService serviceRef;

    public int step;

    public int retryCount;

    public String label;

    public long deadline;

    public long startTime;

    public int state;

    public Object result;

    public VpnTunnelService tunnelService;

    public VpnServiceContinuation(VpnTunnelService service, Continuation completion) {
        super(completion);
        this.serviceRef = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit of state and keeps the lower bits, then re-enters waitForPort with this
        // object; the null and zero arguments are passed as given.
        this.state |= 0x80000000;
        return VpnTunnelService.waitForPort(serviceRef, null, 0, 0L, this);
    }
}

package app.tunnel;

import android.os.Binder;

/**
 * Binder for service communication.
 */
public final class TunnelBinder extends Binder {

}

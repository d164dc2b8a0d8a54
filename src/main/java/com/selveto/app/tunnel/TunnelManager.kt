package com.selveto.app.tunnel

/** Helpers for showing the tunnel's state. */
object TunnelManager {

    /** Seconds as "HH : MM : SS", e.g. 3725 → "01 : 02 : 05"; hours do not wrap at 24. */
    fun formatDuration(seconds: Long): String =
        "%02d : %02d : %02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
}

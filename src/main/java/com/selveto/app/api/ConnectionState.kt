package com.selveto.app.api

/** State of the VPN tunnel, sent by VpnTunnelService in the VPN_STATE broadcast under its name. */
enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }

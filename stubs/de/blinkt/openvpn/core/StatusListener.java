// Stand-in for the OpenVPN engine (ics-openvpn): relays the engine's status from its own process. The stand-in's
// service runs in the app's process, where VpnStatus reaches the listeners directly, so there is nothing to relay.
package de.blinkt.openvpn.core;

import android.content.Context;

public class StatusListener {
    public void init(Context context) {
    }
}

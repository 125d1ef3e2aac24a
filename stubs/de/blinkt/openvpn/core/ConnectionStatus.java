// Stand-in for the OpenVPN engine (ics-openvpn): the level that goes with each reported state.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    /**
     * The real enum has more levels.
     */
    LEVEL_NOTCONNECTED
}

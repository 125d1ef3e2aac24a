// Stand-in for the OpenVPN engine (ics-openvpn): one `remote` of a profile.
package de.blinkt.openvpn.core;

public class Connection {
    /** Server host. */
    public String n = "";
    public String port = "1194";
    public boolean udp = true;

    public boolean usable() {
        try {
            int p = Integer.parseInt(port);
            return !n.isEmpty() && p > 0 && p < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return n + ":" + port + (udp ? "/udp" : "/tcp");
    }
}

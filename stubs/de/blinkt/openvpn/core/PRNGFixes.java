// Stand-in for the OpenVPN engine (ics-openvpn): its random-number fixes concern only Android 4.3 and older,
// which this app does not run on, so there is nothing to apply.
package de.blinkt.openvpn.core;

public final class PRNGFixes {
    public static void apply() {
    }
}

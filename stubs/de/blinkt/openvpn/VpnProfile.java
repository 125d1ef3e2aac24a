// Stand-in for the OpenVPN engine (ics-openvpn): a parsed connection profile, with the short member names the app uses.
package de.blinkt.openvpn;

import android.content.Context;

import com.pelronix.ravo.app.R;

import de.blinkt.openvpn.core.Connection;

import java.util.UUID;

public class VpnProfile {
    /** A flag the app sets on every profile; the stand-in tunnel does not read it. */
    public boolean m0;
    /** Profile name. */
    public String p;
    /** Route settings: use the default route for IPv4 (N) and IPv6 (M). */
    public boolean N = true, M = true;
    /** Allow the local LAN beside the tunnel. */
    public boolean g0;
    /** The remotes, in config order; a config without one keeps a single remote with no host. */
    public Connection[] j0 = {new Connection()};
    private final String uuid = UUID.randomUUID().toString();

    public String getUUIDString() {
        return uuid;
    }

    /** Checks the profile: no_error_found when the first remote has a host and a valid port. */
    public int b(Context context) {
        // Only the first remote is checked here; the real check covers far more settings.
        return j0.length > 0 && j0[0].usable() ? R.string.no_error_found : R.string.no_remote_defined;
    }
}

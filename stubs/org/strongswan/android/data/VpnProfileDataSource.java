// Stand-in for the strongSwan IKEv2 engine: the profile store, kept in memory for this process.
package org.strongswan.android.data;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VpnProfileDataSource {
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    public VpnProfileDataSource(Context context) {
    }

    /** Opens the store (nothing to open in memory). */
    public VpnProfileDataSource n() {
        return this;
    }

    /** Inserts the profile under its UUID. */
    public VpnProfile m(VpnProfile profile) {
        profiles.put(profile.z().toString(), profile);
        return profile;
    }

    public VpnProfile getVpnProfile(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }
}

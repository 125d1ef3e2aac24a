// Stand-in for the OpenVPN engine (ics-openvpn): the profile list, kept in memory for this process.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    /** Forgets the last connected profile; the stand-in keeps none (nothing reconnects on its own). */
    public static void t(Context context) {
    }

    /** Empties the list. */
    public synchronized void c() {
        profiles.clear();
    }

    public synchronized void a(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    /** Saves the list; it lives in memory only, so there is nothing to write. */
    public void r(Context context) {
    }

    public void p(Context context, VpnProfile profile) {
        a(profile);
    }

    public synchronized void o(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name != null && name.equals(profile.p)) return profile;
        }
        return null;
    }

    synchronized VpnProfile getProfileByUUID(String uuid) {
        return profiles.get(uuid);
    }
}

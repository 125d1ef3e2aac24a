// Stand-in for the strongSwan IKEv2 engine: a connection profile, with the short member names the app uses.
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {
    private UUID uuid;
    private String gateway, name, username, password;
    private long id;
    private VpnType vpnType;

    public UUID z() {
        return uuid;
    }

    public void c0(UUID uuid) {
        this.uuid = uuid;
    }

    /** Gateway (server address). */
    public void N(String gateway) {
        this.gateway = gateway;
    }

    public void P(long id) {
        this.id = id;
    }

    public void V(String name) {
        this.name = name;
    }

    public void e0(String username) {
        this.username = username;
    }

    public void W(String password) {
        this.password = password;
    }

    public void f0(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    @Override
    public String toString() {
        return name + " #" + id + " " + vpnType + " " + username + "@" + gateway;
    }
}

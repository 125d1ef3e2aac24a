// Stand-in for the strongSwan IKEv2 engine: the profile's authentication type.
package org.strongswan.android.data;

public enum VpnType {
    IKEV2_EAP
}

// Stand-in for the strongSwan IKEv2 engine: the window-less activity that starts a stored profile (START_PROFILE
// with its UUID) or disconnects (DISCONNECT) through CharonVpnService, then finishes.
package org.strongswan.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.strongswan.android.logic.CharonVpnService;

public class VpnProfileControlActivity extends Activity {
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent service = new Intent(this, CharonVpnService.class);
        if (START_PROFILE.equals(intent.getAction())) {
            startService(service.putExtra(EXTRA_VPN_PROFILE_ID, intent.getStringExtra(EXTRA_VPN_PROFILE_ID)));
        } else if (DISCONNECT.equals(intent.getAction())) {
            startService(service.setAction(CharonVpnService.DISCONNECT_ACTION));
        }
        finish();
    }
}

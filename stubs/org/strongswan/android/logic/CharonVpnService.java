// Stand-in for the strongSwan IKEv2 engine's VPN service: it opens no tunnel. Started with a profile id it sets
// the VpnStateService state to CONNECTING, then CONNECTED after a short handshake; the DISCONNECT action (or the
// service's end) sets DISABLED. It is the app's BaseVPNService, so the running tunnel has the app's session timer
// and auto-disconnect.
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.pelronix.ravo.service.BaseVPNService;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.ui.VpnProfileControlActivity;

public class CharonVpnService extends BaseVPNService {
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";
    private static final long HANDSHAKE_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VpnStateService states;
    /** A profile that waits for the VpnStateService binding. */
    private VpnProfile pending;

    private final ServiceConnection stateConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof VpnStateService.LocalBinder) {
                states = ((VpnStateService.LocalBinder) service).getService();
                if (pending != null) connect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            states = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), stateConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && DISCONNECT_ACTION.equals(intent.getAction())) {
            disconnect();
            stopSelf();
        } else if (intent != null) {
            pending = new VpnProfileDataSource(this).n()
                    .getVpnProfile(intent.getStringExtra(VpnProfileControlActivity.EXTRA_VPN_PROFILE_ID));
            if (pending != null && states != null) connect();
        }
        return START_NOT_STICKY;
    }

    private void connect() {
        Log.i("CHARON", "connecting " + pending);
        pending = null;
        handler.removeCallbacksAndMessages(null);
        states.setState(VpnStateService.State.CONNECTING);
        handler.postDelayed(() -> {
            if (states != null) states.setState(VpnStateService.State.CONNECTED);
        }, HANDSHAKE_MS);
    }

    private void disconnect() {
        pending = null;
        handler.removeCallbacksAndMessages(null);
        if (states != null) states.setState(VpnStateService.State.DISABLED);
    }

    @Override
    public void onDestroy() {
        disconnect();
        unbindService(stateConnection);
        super.onDestroy();
    }
}

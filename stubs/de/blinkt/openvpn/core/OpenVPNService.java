// Stand-in for the OpenVPN engine's VPN service (ics-openvpn): it opens no tunnel and moves no traffic. Started with
// a profile it reports CONNECTED after a short handshake, then, each second, byte counts that grow by the keep-alive
// ping each way; a stop reports NOPROCESS. It is the app's BaseVPNService, so the running tunnel has the app's
// session timer and auto-disconnect.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.pelronix.ravo.service.BaseVPNService;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends BaseVPNService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final long HANDSHAKE_MS = 500, BYTE_COUNT_MS = 1000, PING_BYTES = 41;
    /** The service whose tunnel is up or coming up. */
    private static OpenVPNService tunnel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long bytesIn, bytesOut;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean d0(boolean replaceConnection) {
            return stopTunnel();
        }
    };

    private final Runnable byteCount = new Runnable() {
        @Override
        public void run() {
            bytesIn += PING_BYTES;
            bytesOut += PING_BYTES;
            VpnStatus.updateByteCount(bytesIn, bytesOut, PING_BYTES, PING_BYTES);
            handler.postDelayed(this, BYTE_COUNT_MS);
        }
    };

    /** Stops the running tunnel, if any. */
    public static void Z5() throws RemoteException {
        if (tunnel != null) tunnel.stopTunnel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        VpnProfile profile = intent == null ? null
                : ProfileManager.getInstance(this).getProfileByUUID(intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) startTunnel(profile);
        return START_NOT_STICKY;
    }

    private void startTunnel(VpnProfile profile) {
        handler.removeCallbacksAndMessages(null);
        tunnel = this;
        bytesIn = bytesOut = 0;
        // Only the first remote is used; the real service tries the others when one fails.
        Connection remote = profile.j0[0];
        VpnStatus.setConnectedVPN(profile.getUUIDString());
        handler.postDelayed(() -> {
            // Reports success after a fixed delay whatever the server; the real service connects
            // and can fail.
            VpnStatus.updateState("CONNECTED", "SUCCESS," + remote, ConnectionStatus.LEVEL_CONNECTED);
            handler.postDelayed(byteCount, BYTE_COUNT_MS);
        }, HANDSHAKE_MS);
    }

    private boolean stopTunnel() {
        if (tunnel != this) return false;
        handler.removeCallbacksAndMessages(null);
        tunnel = null;
        VpnStatus.updateState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }
}

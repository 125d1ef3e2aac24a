// Stand-in for the strongSwan IKEv2 engine: holds the connection state (set by CharonVpnService) and tells the
// registered listeners of each change on the main looper. Bound in-process through LocalBinder.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile State state = State.DISABLED;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Registers a listener. */
    public void A(VpnStateListener listener) {
        listeners.add(listener);
    }

    /** The current state. */
    public State y() {
        return state;
    }

    /** Disconnects: asks the running CharonVpnService to shut the connection down. */
    public void v() {
        if (state != State.DISABLED) {
            startService(new Intent(this, CharonVpnService.class).setAction(CharonVpnService.DISCONNECT_ACTION));
        }
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        handler.post(() -> {
            for (VpnStateListener listener : listeners) listener.stateChanged();
        });
    }
}

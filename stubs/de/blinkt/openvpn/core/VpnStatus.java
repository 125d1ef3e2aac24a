// Stand-in for the OpenVPN engine (ics-openvpn): hands the engine's state and byte counts to the listeners
// (a/B byte-count, c/D state) on the main looper, after the call that caused them, as the engine's reports come.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    public static void c(StateListener listener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public static void D(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void a(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) byteCountListeners.add(listener);
    }

    public static void B(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    static void updateState(String state, String message, ConnectionStatus level) {
        onMain(() -> {
            for (StateListener listener : stateListeners) listener.updateState(state, message, 0, level, null);
        });
    }

    static void setConnectedVPN(String uuid) {
        onMain(() -> {
            for (StateListener listener : stateListeners) listener.setConnectedVPN(uuid);
        });
    }

    static void updateByteCount(long in, long out, long diffIn, long diffOut) {
        onMain(() -> {
            for (ByteCountListener listener : byteCountListeners) listener.updateByteCount(in, out, diffIn, diffOut);
        });
    }

    private static void onMain(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }
}

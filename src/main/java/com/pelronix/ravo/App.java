/*
 * Keeps process-wide state in static fields (context, device and process ids, VPN state and mode,
 * a shared ad cache, startup and UI flags) and runs app startup. Loading the class registers a
 * keystore security provider and loads the androidbridge native library. onCreate sets up MMKV,
 * records ids, sets Glide's tag id and runs the AppInitializer. It then posts message 16 with a
 * 500 ms delay. The handler answers 16 by clearing its queue and giving startupTask to TaskRunner.
 */
package com.pelronix.ravo;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelronix.ravo.app.R;
import com.tencent.mmkv.MMKV;

import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.StatusListener;

import java.security.Security;
import java.util.Locale;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import unnamed.AdCacheMap;
import unnamed.AdCache.AdCacheEntry;
import unnamed.AdDefinitions.AdCachePosition;
import unnamed.AdDefinitions.AdPosition;
import unnamed.AppInitializer;
import unnamed.DeviceInfo;
import com.bumptech.glide.request.target.ViewTarget;
import unnamed.TaskRunner;
import unnamed.AdSwitch.ConnectionState;
import unnamed.AdSwitch.ServerType;

public class App extends Application {
    public static Context appContext;
    public static String deviceId;

    public static String processName;
    public static boolean hotStart;

    public static AdPosition adPosition;
    public static  ConnectionState vpnState = ConnectionState.DISCONNECTED;

    static {
        AdPosition defaultPosition = AdPosition.NULL;
    }

    public static ServerType vpnMode = ServerType.AUTO;

    public static boolean connectOnStart = false;

    public static boolean splashHandedOver = false;
    public static boolean homeKeyPressed = false;
    public static boolean isPrivacyVisible = false;

    static {
        Locale.getDefault().getCountry();
    }

    public static boolean firstLaunch = true;
    public static boolean adsLoaded = false;

    public static AdCacheMap<AdCachePosition, AdCacheEntry> adCache = new AdCacheMap<>();

    static {
        // Runs once when the class loads, before onCreate; if the native library is absent, class
        // setup throws UnsatisfiedLinkError and App cannot start.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
        System.loadLibrary("androidbridge");
    }
    public static boolean connectAdShown = false;
    public static boolean debugMode = false;

    public AppInitializer lifecycleHelper = AppInitializer.Companion.getInstance(this);

    public static Handler getHandler(App application) {
        return application.handler;
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 16) {
                // Clearing all pending messages and callbacks first means a second queued 16 is
                // removed and does not start the task again.
                getHandler(App.this).removeCallbacksAndMessages(null);
                TaskRunner.getInstance(App.this).execute(App.getStartupTask(App.this));
            }
        }
    };

    public Runnable startupTask ;

    public static Runnable getStartupTask(App application) {
        return application.startupTask;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MMKV.initialize(this);

        appContext = getApplicationContext();
        processName = DeviceInfo.getProcessName(this);
        deviceId = DeviceInfo.getDeviceId(this);

        ViewTarget.setTagId(R.id.glideIndexTag);

        lifecycleHelper.initApp(this);
        lifecycleHelper.createNotificationChannel(this);

        // Posted before startupTask is assigned, but it is delivered on the main looper only after
        // onCreate returns, so the field is set by then.
        handler.sendEmptyMessageDelayed(16, 500L);

        startupTask = new Runnable() {
            @Override
            public void run() {
                // Background priority, so this work does not compete with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                PRNGFixes.apply();
                new StatusListener().init(getApplicationContext());
            }
        };
    }
}

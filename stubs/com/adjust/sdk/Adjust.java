// Stand-in for the Adjust SDK v4 (com.adjust.sdk.Adjust): sessions are written to the log.
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private static AdjustConfig config;

    private Adjust() {
    }

    /**
     * Only stores the config and logs; the real SDK starts session tracking.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        log("onCreate token=" + adjustConfig.appToken + " environment=" + adjustConfig.environment);
    }

    public static void onResume() {
        log("onResume");
    }

    public static void onPause() {
        log("onPause");
    }

    private static void log(String message) {
        if (config != null && config.logLevel.ordinal() <= LogLevel.INFO.ordinal()) Log.i("Adjust", message);
    }
}

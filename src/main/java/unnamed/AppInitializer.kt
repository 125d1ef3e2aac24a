/*
 * Sets up app-wide services at startup: a quiet notification channel, the Adjust SDK with pause
 * and resume hooks, a security provider, utilcode, and a foreground/background listener. initApp
 * also records a first-run time and the version name in the "vpn_settings" MMKV store. initApp
 * fixes the order: MMKV values first, then Adjust, the security provider, Utils.init, and finally
 * the app status listener, which is registered only after Utils.init. One instance per process
 * comes from the double-checked getInstance.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.tencent.mmkv.MMKV
import java.util.Calendar

class AppInitializer(context: Context) {
    companion object {
        /**
         * Volatile plus the recheck inside synchronized lets other threads see the finished
         * instance without taking the lock on every call.
         */
        @Volatile
        private var INSTANCE: AppInitializer? = null

        /**
         * Only the first caller's context reaches the constructor, and the constructor does not
         * store it; later contexts are ignored.
         */
        fun getInstance(context: Context): AppInitializer {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = AppInitializer(context)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }

    fun createNotificationChannel(context: Context) {
        try {
            // Notification channels exist only from Android O (API 26), so on older versions this
            // method does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Minimum importance, no lights, no badge, no sound and secret lockscreen
                // visibility make this channel as unobtrusive as the platform allows.
                val notificationChannel = NotificationChannel(
                    "COM.FASTVPN.TOOLS.EXAMPLE.INFO",
                    "Ravo VPN",
                    NotificationManager.IMPORTANCE_MIN
                ).apply {
                    enableLights(false)
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                    setSound(null, null)
                }
                val notificationManager = context.getSystemService(NotificationManager::class.java)
                // A null manager throws here, and that exception, like any other, is caught below
                // and ignored, so the app simply runs without the channel.
                notificationManager!!.createNotificationChannel(notificationChannel)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only SecurityException is caught; any other failure from the installer propagates out of
     * initApp.
     */
    fun initSecurity(app: App) {
        try {
            SecurityProviderInstaller.install(app)
        } catch (e: SecurityException) {
        }
    }

    /**
     * The token comes from string resources and the production environment is used; the callbacks
     * registered afterwards report every activity pause and resume to Adjust.
     */
    fun initAdjust(app: App) {
        val appToken = app.getString(R.string.adjust_app_id)
        val config = AdjustConfig(app, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
        config.setLogLevel(LogLevel.DEBUG)
        Adjust.onCreate(config)
        app.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    fun initApp(application: App) {
        val mmkv = MMKV.mmkvWithID("vpn_settings")
        val currentTimeMillis = Calendar.getInstance().timeInMillis
        // The time is written only while the stored value is still the default 0, so it keeps the
        // very first launch: first run stores now, and later runs read a nonzero value and leave
        // it.
        if (mmkv.decodeLong("save_time_in_millis", 0L) == 0L) {
            mmkv.encode("save_time_in_millis", currentTimeMillis)
        }
        // The version every event reports.
        mmkv.encode("version_name", AdPolicy.getVersionName(application))

        initAdjust(application)
        initSecurity(application)
        Utils.init(application)
        AppUtils.registerAppStatusChangedListener(AppStatusListener(application))
    }

    /**
     * Only pause and resume are forwarded to Adjust; the other lifecycle callbacks are empty.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
    }

    /**
     * Each return to the foreground calls AdManager's init, and each move to the background sets
     * App.hotStart to true; nothing in this listener sets it back.
     */
    private class AppStatusListener(private val app: App) : Utils.OnAppStatusChangedListener {
        override fun onForeground(activity: Activity) {
            AdManager.getInstance(app).init()
        }

        override fun onBackground(activity: Activity) {
            App.hotStart = true
        }
    }
}

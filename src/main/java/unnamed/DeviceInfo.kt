/*
 * getDeviceId is the root: it returns the Android id when the system gives one, or else a random
 * UUID stored in MMKV on first use and reused afterwards. getUniqueId, getToolkitId, getToken and
 * getHeaders all build on it, and getHeaders adds the app id, the version name and, once one
 * exists, the token.
 */
package unnamed

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.provider.Settings
import com.pelronix.ravo.App
import com.tencent.mmkv.MMKV
import java.util.UUID

/** The device and install identity, and the headers every API call sends. */
object DeviceInfo {
    @JvmStatic
    fun getProcessName(context: Context): String? {
        // Before P there is no static call, so the running processes are scanned for this pid;
        // finding no match gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }

    @JvmStatic
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The Android id, or else an id made once for this install and kept. */
    @JvmStatic
    fun getDeviceId(context: Context): String {
        val androidId = getAndroidId(context)
        if (androidId.isNotEmpty()) return androidId
        val kv = MMKV.mmkvWithID("vpn_unique_ids")
        // The new id is stored before it is returned, so later calls agree with it.
        return kv.decodeString("device_id", null) ?: UUID.randomUUID().toString().also { kv.encode("device_id", it) }
    }

    @JvmStatic
    fun getUniqueId(context: Context): String = getDeviceId(context)

    @JvmStatic
    fun getToolkitId(context: Context): String = getDeviceId(context)

    /** This build has no advertising-id provider. */
    @JvmStatic
    fun getGoogleAdId(context: Context): String = "N/A"

    /** The plain text of the access-token request: app id and device id. */
    @JvmStatic
    fun getToken(): String = ApiConfig.APP_ID + ":" + getDeviceId(App.appContext)

    /** A new map on every call, so callers may add to it. */
    @JvmStatic
    fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["appId"] = ApiConfig.APP_ID
        headers["deviceId"] = getDeviceId(App.appContext)
        // A failure to read the version name sends an empty string rather than failing the
        // request.
        headers["versionName"] = try { AdPolicy.getVersionName(App.appContext) } catch (e: Exception) { "" }
        // The token header is left out entirely until tokenInfo holds a token.
        AdSwitch.tokenInfo?.token?.let { headers["token"] = it }
        return headers
    }
}

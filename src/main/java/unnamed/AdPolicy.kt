/*
 * Gathers static helpers used across the app, plus daily counting of ad shows and clicks. Counting
 * works per show position. recordShow and recordClick load today's counts from the
 * ad_position_counts store, bump one of them and save them back as JSON inside a synchronized
 * method. canShowAd compares the same counts with the limits in vpn_settings. A record from an
 * earlier day is replaced by zero counts, so the limits reset when the local date changes.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.core.app.NotificationCompat
import com.alibaba.fastjson.JSON
import com.android.volley.toolbox.HttpHeaderParser
import com.pelronix.ravo.app.R
import com.pelronix.ravo.dao.PositionAdsInfo
import com.pelronix.ravo.ui.activity.MainActivity
import com.tencent.mmkv.MMKV
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Static helpers: version, notification, country, network, formatting, rating, image and time. */
object AdPolicy {
    /** Server time minus this device's time, from the last Date header seen. */
    @Volatile
    private var serverTimeOffset = 0L

    /**
     * Throws when the package is not found, and a null versionName comes back as an empty string.
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** The ongoing notification on the app's channel; a tap opens the main screen. */
    @JvmStatic
    fun buildNotification(context: Context, title: String, text: String): Notification {
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Every call uses request code 0 with the same intent, so all notifications share one
        // immutable pending intent.
        val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(context, "COM.FASTVPN.TOOLS.EXAMPLE.INFO")
            .setSmallIcon(R.drawable.ic_main_connected)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }

    /** A readable file for the picked image: a file Uri's own path, or a copy of its content. */
    @JvmStatic
    fun getImagePath(context: Context, uri: Uri?): String {
        if (uri == null) return ""
        if ("file" == uri.scheme) return uri.path ?: ""
        // Always the same cache file name, so each pick overwrites the previous copy.
        val file = File(context.cacheDir, "feedback_image")
        // A null stream gives an empty path.
        val input = context.contentResolver.openInputStream(uri) ?: return ""
        // The use blocks close both streams, even when the copy fails.
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        return file.absolutePath
    }

    /**
     * An empty path yields an empty string; otherwise the whole file is read into memory and
     * encoded without line breaks.
     */
    @JvmStatic
    fun encodeBase64(path: String): String =
        if (path.isEmpty()) "" else Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)

    /** The country of the network (else the SIM, else the locale), as an upper-case code. */
    @JvmStatic
    fun getCountry(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val code = listOf(tm?.networkCountryIso, tm?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }
        // Empty sources are skipped in order and "ZZ" is used when all are empty; a network code
        // of "de" becomes "DE".
        return (code ?: "ZZ").uppercase(Locale.US)
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, this returns false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** "--" when there is nothing to show. */
    @JvmStatic
    fun formatSpeed(bytes: Long): String = if (bytes <= 0) "--" else formatSize(bytes)

    @JvmStatic
    fun formatSize(bytes: Long): String {
        // Below 1024 the exact count is shown, for example "512 B".
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = -1
        // Divides until the value is under 1024 or the unit reaches T: 1536 gives 1.5 at unit 0,
        // "1.5 KB", and 5368709120 gives 5.0 at unit 2, "5.0 GB".
        while (value >= 1024 && unit < 3) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %sB", value, "KMGT"[unit])
    }

    /** Opens the app's store page, in the store app or else the browser. */
    @JvmStatic
    fun rateApp(context: Context) {
        val id = context.packageName
        try {
            // Tries the store app's URI first and falls back to the web page only when no app
            // handles it; NEW_TASK lets a non-activity context start either one.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** The install time (first launch), in ms. */
    @JvmStatic
    fun getSettlingTime(): Long = MMKV.mmkvWithID("vpn_settings").decodeLong("save_time_in_millis", 0L)

    /** Keeps the offset to the server clock from an HTTP Date header. */
    @JvmStatic
    fun syncServerDate(httpDate: String?) {
        // A null header returns early, and a result of 0 or less is ignored, so a bad header keeps
        // the old offset.
        val serverTime = HttpHeaderParser.parseDateAsEpoch(httpDate ?: return)
        // A server time of 1000005000 ms against a device time of 1000000000 ms gives an offset of
        // 5000.
        if (serverTime > 0) serverTimeOffset = serverTime - System.currentTimeMillis()
    }

    /** An enabled config entry exists for the kind of ad shown at [position]. */
    fun hasAdConfig(position: AdDefinitions.AdPosition): Boolean {
        // Maps positions to config adsType values: the main banner accepts 2 or 3, the location
        // and report screens 2, NULL nothing, and every other position 1.
        val genres = when (position) {
            AdDefinitions.AdPosition.NULL -> emptyList()
            AdDefinitions.AdPosition.MAINBANNERAD -> listOf(2, 3)
            AdDefinitions.AdPosition.LOCALAD, AdDefinitions.AdPosition.CONNECTREPORTAD -> listOf(2)
            else -> listOf(1)
        }
        // True once any entry with isShow 1 has a matching type, so an empty config list gives
        // false.
        return AdDefinitions.adsInfoList.any { it.isShow == 1 && it.adsType in genres }
    }

    /**
     * Whether [position] may show an ad today: its shows and clicks of the day are below the daily
     * limits ad_impress_limit and ad_click_limit (0 = no limit).
     */
    fun canShowAd(position: AdDefinitions.AdPosition): Boolean {
        // The limits are read fresh on every call, so a changed setting applies at once.
        val settings = MMKV.mmkvWithID("vpn_settings")
        val showLimit = settings.decodeInt("ad_impress_limit", 0)
        val clickLimit = settings.decodeInt("ad_click_limit", 0)
        val counts = todayCounts(position)
        // With a show limit of 3, the check fails once three shows have been recorded today;
        // reaching the click limit blocks in the same way.
        return (showLimit == 0 || counts.adsShowTimes < showLimit) &&
            (clickLimit == 0 || counts.adsClickTimes < clickLimit)
    }

    /**
     * Each call reads, bumps and writes today's record, so the shows and clicks of one position
     * share one JSON value.
     */
    fun recordShow(position: AdDefinitions.AdPosition) = count(position) { it.adsShowTimes++ }

    fun recordClick(position: AdDefinitions.AdPosition) = count(position) { it.adsClickTimes++ }

    /** The counts of [position] for today; a new day starts them at 0. */
    private fun todayCounts(position: AdDefinitions.AdPosition): PositionAdsInfo {
        // Today as the number yyyyMMdd in the device's time zone, which changes when the local
        // date does.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()).toLong()
        val saved = MMKV.mmkvWithID("ad_position_counts").decodeString(position.name)
        val info = saved?.let { JSON.parseObject(it, PositionAdsInfo::class.java) }
        // No saved record, or one from another day, gives zero counts stamped with today; nothing
        // is saved here, so reading alone never resets the store.
        return if (info != null && info.adsShowTimeFlag == today) info else PositionAdsInfo().apply { adsShowTimeFlag = today }
    }

    /**
     * Synchronized on AdPolicy so that two counts cannot both read the old value and lose an
     * increment.
     */
    @Synchronized
    private fun count(position: AdDefinitions.AdPosition, change: (PositionAdsInfo) -> Unit) {
        val info = todayCounts(position)
        change(info)
        MMKV.mmkvWithID("ad_position_counts").encode(position.name, JSON.toJSONString(info))
    }
}

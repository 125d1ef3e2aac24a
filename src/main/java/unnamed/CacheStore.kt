/*
 * Each value is stored next to an expiry time under "<key>.until" in the cache_store preferences,
 * and getString returns the value only while the clock is before that time.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/** Strings kept for a limited time; an expired or missing key reads as null. */
class CacheStore private constructor(private val prefs: SharedPreferences) {
    fun getString(key: String): String? =
        if (System.currentTimeMillis() < prefs.getLong("$key.until", 0L)) prefs.getString(key, null) else null

    /** lifetime is in seconds. */
    fun put(key: String, value: String?, lifetime: Int) {
        prefs.edit().putString(key, value)
            .putLong("$key.until", System.currentTimeMillis() + lifetime * 1000L).apply()
    }

    companion object {
        fun get(context: Context) =
            CacheStore(context.getSharedPreferences("cache_store", Context.MODE_PRIVATE))
    }
}

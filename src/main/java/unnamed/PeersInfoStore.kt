/*
 * Keeps a few app-wide values in the MMKV store peers_info, opened by id on every call. A flag
 * that was never written reads as true. The two JSON strings read as the text NULL when absent,
 * and a null read is mapped to that text too, so readers compare against NULL rather than test for
 * null.
 */
package unnamed

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * Small persistent state: the privacy-screen flag, the rating-card flag, the last good node list
 * and apps config (read back as "NULL" when none), and the localDeputy switch.
 */
object PeersInfoStore {
    private fun store(): MMKV = MMKV.mmkvWithID("peers_info")

    /** True until the user accepts the privacy terms. */
    @JvmStatic
    fun shouldShowPrivacy(): Boolean = store().decodeBool("show_privacy", true)

    /** Writes the flag shouldShowPrivacy reads: accepting passes false. */
    @JvmStatic
    fun setShowPrivacy(showPrivacy: Boolean) {
        store().encode("show_privacy", showPrivacy)
    }

    /**
     * Reads true until setRatingEnabled(false) is written.
     */
    @JvmStatic
    fun isRatingEnabled(): Boolean = store().decodeBool("rating_enabled", true)

    /** Writes the flag isRatingEnabled reads. */
    @JvmStatic
    fun setRatingEnabled(enabled: Boolean) {
        store().encode("rating_enabled", enabled)
    }

    @JvmStatic
    fun getCachedServerJson(context: Context): String = store().decodeString("server_json", "NULL") ?: "NULL"

    @JvmStatic
    fun saveServerJson(context: Context, json: String) {
        store().encode("server_json", json)
    }

    @JvmStatic
    fun saveConfig(json: String) {
        store().encode("apps_config", json)
    }

    @JvmStatic
    fun loadConfig(): String = store().decodeString("apps_config", "NULL") ?: "NULL"

    @JvmStatic
    fun setLocalDeputy(enabled: Boolean) {
        store().encode("local_deputy", enabled)
    }
}

/*
 * Holds the shared ad config list together with the enums that name cache slots, show positions,
 * sources and ad types.
 */
package unnamed

import com.pelronix.ravo.dao.AdsInfo

/**
 * The ad config from the server (AppDataManager writes it) and the slot and position names that
 * every ad class shares. 4C slots serve the connected state, 4DC slots the disconnected one.
 */
object AdDefinitions {
    /**
     * Volatile, so readers on any thread see the latest list assigned; the list starts empty.
     */
    @Volatile
    var adsInfoList: List<AdsInfo> = ArrayList()

    enum class AdCachePosition { BANNER4NORMAL, INTERSTITIAL4C, INTERSTITIAL4DC, NATIVE4C, NATIVE4DC }

    /** The place an ad is shown at; its shows and clicks are counted under it. */
    enum class AdPosition {
        /**
         * NULL is passed for steps that have no show position, such as load reports.
         */
        NULL, SPLASHAD, SPLASH_HOT, CONNECTAD, DISCONNECTAD, BACKAD, MAINBANNERAD, LOCALAD, CONNECTREPORTAD
    }

    enum class AdSource { AdMob }

    enum class AdType { BANNERAD, INTERSTITIALAD, NATIVEAD }
}

/*
 * Hands out the shared instances of the server-config loader, the ad manager and the app-data
 * manager; the last two need a Context.
 */
package unnamed

import android.content.Context

object RepositoryProvider {
    fun getConnectRepository(): ServerConfigLoader {
        return ServerConfigLoader.getInstance()
    }
    fun getAdsRepository(context: Context): AdManager {
        return AdManager.getInstance(context)
    }
    fun getConfigRepository(context: Context): AppDataManager {
        return AppDataManager.getInstance(context)
    }
}

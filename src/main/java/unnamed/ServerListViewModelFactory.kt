/*
 * Builds ServerListViewModel for ViewModelProvider from the activity and three repositories it
 * holds; create ignores modelClass and always returns a ServerListViewModel cast to the requested
 * type.
 */
package unnamed

import android.app.Activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ServerListViewModelFactory(
    val activity: Activity,
    val connectRepository: ServerConfigLoader,
    val adsRepository: AdManager,
    val configRepository: AppDataManager
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ServerListViewModel(
            activity,
            connectRepository,
            adsRepository,
            configRepository
        ) as T
    }
}

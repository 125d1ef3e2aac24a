/*
 * Builds view-model factories from the shared repositories in RepositoryProvider.
 */
package unnamed

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Wires the view models to their repositories. */
object ViewModelFactoryProvider {
    /** The home screen's ConnectViewModel. */
    fun create(activity: FragmentActivity): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        // Whatever class is requested, a new ConnectViewModel is built and cast, so this factory
        // suits only that type. The repository is fetched again on each create.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ConnectViewModel(activity, RepositoryProvider.getConnectRepository()) as T
    }

    /** The splash screen's ServerListViewModel. */
    fun provideFactory(activity: FragmentActivity): ViewModelProvider.Factory = ServerListViewModelFactory(
        activity,
        RepositoryProvider.getConnectRepository(),
        RepositoryProvider.getAdsRepository(activity),
        RepositoryProvider.getConfigRepository(activity)
    )
}

package com.pelronix.ravo.ui.fragment

import android.content.Intent
import android.text.TextUtils
import com.pelronix.ravo.App
import com.pelronix.ravo.ui.activity.ErrorActivity
import unnamed.AdDefinitions
import unnamed.AdSwitch.ConnectionState
import unnamed.ServerConfigLoader.FileStatusCallback

class ConnectionStatusListener(
    private val showLoading: Boolean,
    private val fragment: HomeFragment
) : FileStatusCallback {

    override fun onResult(protocol: Int?, content: String?, status: FileStatusCallback.Status) {
        HomeFragment.setPendingConfig(content)
        if (content != null) {
            // Cancel then start restarts the timeout from its full length on every non-null
            // result.
            HomeFragment.timeOutTimerOrNull()?.cancel()
            HomeFragment.timeOutTimerOrNull()?.start()

            // An empty config or "NULL" in any case still restarts the timer but starts no
            // connection.
            if (!TextUtils.isEmpty(content) && !"NULL".equals(content, ignoreCase = true))
                HomeFragment.startOpenVpnFromCallback(fragment, content)
        }
        // Busy errors reset state only when the attempt shows the loading state, and
        // DISCONNECTED is set before fetchConnectState reads it.
        if (status == FileStatusCallback.Status.BUSYERROR && showLoading) {
            HomeFragment.getHomeModelOf(fragment).setAppFlagAsync(false)
            HomeFragment.getHomeModelOf(fragment).setEnabledAsync(true)
            HomeFragment.getHomeModelOf(fragment).setAdStateAsync(false)
            App.vpnState = ConnectionState.DISCONNECTED
            HomeFragment.getHomeModelOf(fragment).fetchConnectState()
            // Without a context the fragment is detached, so the error screen and ad are skipped.
            if (fragment.context != null) {
                val intent = Intent(fragment.context, ErrorActivity::class.java)
                fragment.startActivity(intent)
                HomeFragment.getHomeModelOf(fragment).showAds(fragment, AdDefinitions.AdPosition.DISCONNECTAD, false)
            }
        }
    }
}

package com.pelronix.ravo.ui.fragment

import android.content.Intent
import android.text.TextUtils
import com.pelronix.ravo.App
import com.pelronix.ravo.ui.activity.ErrorActivity
import unnamed.AdDefinitions
import unnamed.AdSwitch.ConnectionState
import unnamed.ServerConfigLoader.FileStatusCallback

class ConnectionStatusListener(
    private val reconnect: Boolean,
    private val fragment: HomeFragment
) : FileStatusCallback {

    override fun onResult(crCode: Int?, filePath: String?, status: FileStatusCallback.Status) {
        val companion = HomeFragment
        companion.setPendingConfig(filePath)
        if (filePath != null) {
            // Cancel then start restarts the timeout from its full length on every non-null
            // result.
            companion.getTimeOutTimer()?.cancel()
            companion.getTimeOutTimer()?.start()

            // An empty path or "NULL" in any case still restarts the timer but starts no
            // connection.
            if (!TextUtils.isEmpty(filePath) && !"NULL".equals(filePath, ignoreCase = true))
                HomeFragment.startOpenVpnFromCallback(fragment, filePath)
        }
        // Busy errors reset state only when reconnecting, and DISCONNECTED is set before
        // fetchConnectState reads it.
        if (status == FileStatusCallback.Status.BUSYERROR && reconnect) {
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

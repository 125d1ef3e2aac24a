/*
 * Initialises a TLSv1.2 SSLContext with the default managers and randomness. A missing protocol or
 * provider is logged, not thrown.
 */
package unnamed

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import javax.net.ssl.SSLContext

/** Makes sure a TLS provider is ready before the first request; a failure is only logged. */
object SecurityProviderInstaller {
    fun install(context: Context) {
        try {
            SSLContext.getInstance("TLSv1.2").init(null, null, null)
        } catch (e: Exception) {
            LogUtils.i("SECURITY_PROVIDER", e.toString())
        }
    }
}

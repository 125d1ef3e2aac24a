/*
 * Holds one process-wide Volley queue. It is created on the first getInstance call from that
 * caller's application context, so no activity is held; contexts passed to later calls are
 * ignored.
 */
package unnamed

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** The one Volley queue that every API request goes through. */
class RequestManager private constructor(context: Context) {
    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> add(request: Request<T>): Request<T> = requestQueue.add(request)

    companion object {
        @Volatile
        private var instance: RequestManager? = null

        @JvmStatic
        fun getInstance(context: Context): RequestManager = instance ?: synchronized(this) {
            // The second check inside the lock means two threads racing past the first check still
            // build only one manager.
            instance ?: RequestManager(context).also { instance = it }
        }
    }
}

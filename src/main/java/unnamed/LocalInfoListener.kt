/*
 * Callback pair for a LocalInfo request: onSuccess with the result, or onError with no details.
 */
package unnamed

import com.pelronix.ravo.dao.LocalInfo

interface LocalInfoListener {
    fun onSuccess(localInfo: LocalInfo)
    fun onError()
}

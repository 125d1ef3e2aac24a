/*
 * A two-way outcome callback with no payload: onSuccess or onError.
 */
package unnamed

interface TokenCallback {
    fun onSuccess()
    fun onError()
}

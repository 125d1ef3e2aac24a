/*
 * One callback carrying SUCCESS or ERROR, with no data travelling alongside it.
 */
package unnamed

/** Tells whether the server list loaded at splash. */
interface ConnectListener {
    enum class Status { SUCCESS, ERROR }

    fun onStatus(status: Status)
}

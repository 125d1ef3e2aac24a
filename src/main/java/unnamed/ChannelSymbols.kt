/*
 * Holds named Symbol markers as shared constants; the init block also creates two further symbols
 * without keeping them.
 */
package unnamed

object ChannelSymbols {
    @JvmField
    val EMPTY = Symbol("EMPTY")

    @JvmField
    val OFFER_SUCCESS = Symbol("OFFER_SUCCESS")

    @JvmField
    val OFFER_FAILED = Symbol("OFFER_FAILED")

    @JvmField
    val POLL_FAILED = Symbol("POLL_FAILED")

    init {
        Symbol("ENQUEUE_FAILED")
        Symbol("ON_CLOSE_HANDLER_INVOKED")
    }
}

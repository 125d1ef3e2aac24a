package unnamed

/** Status values of the server's answers. */
object ResponseCodes {
    /** "ship" of a getConfiguration answer when the node is busy. */
    const val BUSY = "503"
}

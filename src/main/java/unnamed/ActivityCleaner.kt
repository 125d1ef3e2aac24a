/*
 * Prunes ActivityHelper's shared list of entries that are finishing or destroyed.
 */
package unnamed

/** Drops the references to activities that are finishing or gone. */
object ActivityCleaner {
    fun clean() {
        ActivityHelper.getInstance().removeFinished()
    }
}

/*
 * Exposes cancel and an integer status for whatever work an implementation controls.
 */
package unnamed

interface TaskHandle {
    fun cancel()
    fun getStatus(): Int
}

/*
 * Debounces view clicks by time.
 */
package unnamed

import android.os.SystemClock
import android.view.View

/** Passes on a click, and ignores further clicks within the interval after it. */
abstract class OnSingleClickListener : View.OnClickListener {
    /**
     * Starts one interval in the past so the first click passes even at time 0. After a click at
     * 5000 ms, one at 5700 ms is dropped and one at 6100 ms passes.
     */
    private var lastClick = -INTERVAL_MS

    abstract fun onSingleClick(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick < INTERVAL_MS) return
        lastClick = now
        onSingleClick(v)
    }

    companion object {
        const val INTERVAL_MS = 1000L
    }
}

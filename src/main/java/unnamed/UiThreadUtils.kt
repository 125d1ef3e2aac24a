/*
 * Sends work to one main-looper handler that is created on first use.
 */
package unnamed

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread, now or after a delay. */
object UiThreadUtils {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun runOnUiThread(task: () -> Unit) {
        // On the main thread the task runs at once, before this call returns; from any other
        // thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) task() else handler.post(task)
    }

    fun runOnUiThreadDelayed(task: () -> Unit, delayMs: Long) {
        handler.postDelayed(task, delayMs)
    }

    fun cancelAll() {
        // Removes every pending task posted through this handler, whoever posted it.
        handler.removeCallbacksAndMessages(null)
    }
}

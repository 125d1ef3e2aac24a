/*
 * Shares one cached thread pool, created under a lock on the first getInstance call. Threads start
 * as tasks arrive and idle ones are reused. All are daemon threads named TaskRunner, so they do
 * not keep the JVM open on their own.
 */
package unnamed

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs disk, cache and network set-up work on background threads, never on the main looper.
 */
class TaskRunner private constructor() {
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "TaskRunner").apply { isDaemon = true }
    }

    fun execute(runnable: Runnable) = executor.execute(runnable)

    companion object {
        @Volatile
        private var instance: TaskRunner? = null

        @JvmStatic
        fun getInstance(context: Context): TaskRunner = instance ?: synchronized(this) {
            instance ?: TaskRunner().also { instance = it }
        }
    }
}

/*
 * Keeps one process-wide list of activities that callers add and remove, so that finishAll can
 * close every one still running.
 */
package unnamed

import android.app.Activity

/** The live activities, so the app can close them all at once. */
class ActivityHelper private constructor() {
    /**
     * Holds strong references until removeActivity or removeFinished drops them; adding the same
     * activity twice stores it twice, and one remove drops only one copy.
     */
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun finishAll() {
        // Iterates over a copy, so changes to the list during finishing cannot break the loop, and
        // activities already finishing are skipped.
        activities.toList().forEach { if (!it.isFinishing) it.finish() }
    }

    fun removeFinished() {
        activities.removeAll { it.isFinishing || it.isDestroyed }
    }

    companion object {
        private val instance = ActivityHelper()

        @JvmStatic
        fun getInstance(): ActivityHelper = instance
    }
}

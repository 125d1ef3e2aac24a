/*
 * Remembers the latest activity passed to setActivity through a weak reference, so holding it does
 * not keep a closed screen in memory; each call replaces the previous one.
 */
package unnamed

import android.app.Activity
import java.lang.ref.WeakReference

/** The screen that last asked to show ads, held weakly. */
object AdActivityHolder {
    private var activity: WeakReference<Activity>? = null

    fun setActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }
}

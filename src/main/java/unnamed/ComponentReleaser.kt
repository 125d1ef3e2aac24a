/*
 * Cancels queued UI work through UiThreadUtils and, when an application context exists, clears
 * Glide's in-memory bitmaps; Glide's disk cache is untouched.
 */
package unnamed

import com.bumptech.glide.Glide
import com.pelronix.ravo.App

/** Frees what the screens leave behind: pending UI posts and the image memory cache. */
object ComponentReleaser {
    fun release() {
        UiThreadUtils.cancelAll()
        App.appContext?.let { Glide.get(it).clearMemory() }
    }
}

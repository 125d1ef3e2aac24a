/*
 * Adjusts the status-bar icon colour so it contrasts with the bar.
 */
package unnamed

import android.app.Activity
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat

object StatusBarUtils {
    /** Style 3: dark status-bar icons on a light bar colour, light icons on a dark one. */
    @JvmStatic
    fun setStatusBarStyle(activity: Activity, style: Int) {
        if (style != 3) return
        val window = activity.window
        // A white bar (luminance 1.0) gets dark icons and a black one (0.0) gets light icons;
        // exactly 0.5 counts as dark. Styles other than 3 leave the window untouched.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(window.statusBarColor) > 0.5
    }
}

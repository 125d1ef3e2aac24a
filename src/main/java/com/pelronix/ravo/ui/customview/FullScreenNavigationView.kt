/*
 * Forces this drawer panel to the full display width by replacing the parent's width spec, while
 * the height is measured as the parent asks.
 */
package com.pelronix.ravo.ui.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The side menu of the home drawer, as wide as the screen. */
class FullScreenNavigationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Uses the display width, not the parent's, so any narrower width the parent offers is
        // overridden.
        val width = MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels, MeasureSpec.EXACTLY)
        super.onMeasure(width, heightMeasureSpec)
    }
}

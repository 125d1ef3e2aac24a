/*
 * After every layout request, this container runs an explicit measure and layout at its current
 * size, posted to the view's message queue. The passPosted flag folds any number of requests made
 * before the post runs into a single pass.
 */
package com.pelronix.ravo.ui.adview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** Holds the home native ad: each layout request also runs a measure and layout pass, so a late-bound ad is sized. */
class MyLLAddViewOnLayoutView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var passPosted = false

    override fun requestLayout() {
        super.requestLayout()
        if (passPosted) return
        passPosted = true
        post {
            passPosted = false
            // Measures at exactly the current width and height, so the pass never resizes the
            // container and only its children are re-sized within it.
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }
    }
}

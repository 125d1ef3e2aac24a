/*
 * Draws only a left part of its image, with the clipped width set by progress from 0 to 1.
 * startRendering runs a linear animator that raises progress and redraws on each frame. A
 * completed animation or finishRendering leaves the full image showing, and detaching from the
 * window cancels the animator.
 */
package com.pelronix.ravo.ui.customview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView

/** Reveals its image from left to right over the time given to startRendering. */
class RenderingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Starts at 1 so the image is fully visible until a reveal begins.
     */
    private var progress = 1f
    private var animator: ValueAnimator? = null

    fun startRendering(durationMs: Int) {
        animator?.cancel()
        // Reset before the animator starts, and the invalidate below repaints at once, so a
        // restart hides the image immediately.
        progress = 0f
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs.toLong()
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
        invalidate()
    }

    fun finishRendering() {
        animator?.cancel()
        animator = null
        progress = 1f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val save = canvas.save()
        // At progress 0.25 on a 400 px wide view, only x from 0 to 100 is drawn; save and restore
        // keep the clip from leaking into later drawing.
        canvas.clipRect(0f, 0f, width * progress, height.toFloat())
        super.onDraw(canvas)
        canvas.restoreToCount(save)
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}

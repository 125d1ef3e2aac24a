/*
 * Draws its own pill-shaped switch: green with the knob at the right when on, grey with the knob
 * at the left when off. A tap goes through performClick, which flips the state, redraws and
 * notifies the single listener. restoreState sets the switch on without notifying the listener.
 */
package com.pelronix.ravo.ui.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** An on/off switch: a tap flips it and tells the listener; restoreState shows a saved "on". */
class ToogleButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnCheckListener {
        fun onCheckedChanged(checked: Boolean)
    }

    /**
     * Changed only inside the view, by a click or by restoreState, which can set the switch on but
     * never off.
     */
    var isChecked = false
        private set
    private var listener: OnCheckListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    init {
        // Clickable, so that taps reach performClick.
        isClickable = true
    }

    fun setOnCheckListener(listener: OnCheckListener) {
        this.listener = listener
    }

    fun restoreState() {
        isChecked = true
        invalidate()
    }

    override fun performClick(): Boolean {
        isChecked = !isChecked
        invalidate()
        // The listener gets the new value after the redraw has been requested.
        listener?.onCheckedChanged(isChecked)
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 48 by 28 dp; resolveSize keeps that size unless the parent's spec is exact or
        // smaller.
        val d = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((48 * d).toInt(), widthMeasureSpec),
            resolveSize((28 * d).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        rect.set(0f, 0f, w, h)
        paint.color = if (isChecked) Color.rgb(0x2E, 0x9E, 0x5B) else Color.rgb(0xB0, 0xB0, 0xB0)
        canvas.drawRoundRect(rect, h / 2, h / 2, paint)
        paint.color = Color.WHITE
        // For a 28 px high view the track ends have radius 14 and the knob has radius 14 − 2.8 =
        // 11.2, centred 14 px from the left or right edge.
        val r = h / 2 - h / 10
        canvas.drawCircle(if (isChecked) w - h / 2 else h / 2, h / 2, r, paint)
    }
}

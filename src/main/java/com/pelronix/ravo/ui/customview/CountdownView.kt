/*
 * Shows a whole-second countdown driven by a main-thread Handler. The chained setters configure
 * the duration, end value, text and style, and return the view; start then posts a tick every
 * second. Each tick decrements the count, redraws, and then either fires the end callback once the
 * count reaches the end value or schedules the next tick. Both cancel and detaching from the
 * window remove any pending tick.
 */
package com.pelronix.ravo.ui.customview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Shows "<prefix> N<suffix>", counting N down once a second from the duration to the end value. */
class CountdownView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    enum class Style { FILL }

    private val timer = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks in cancel finds every pending tick.
     */
    private val tick = Runnable { step() }
    private var duration = 0
    private var endValue = 0
    private var current = 0
    private var prefix = ""
    private var suffix = ""
    private var onEnd: (() -> Unit)? = null

    fun setDuration(seconds: Int): CountdownView = apply { duration = seconds }

    fun setEndValue(value: Int): CountdownView = apply { endValue = value }

    fun setStyle(style: Style): CountdownView = apply {
        if (style == Style.FILL) {
            background = GradientDrawable().apply {
                setColor(Color.argb(0x99, 0, 0, 0))
                // The radius is given as 12 dp and converted to pixels for this screen's density.
                cornerRadius = 12 * resources.displayMetrics.density
            }
            setTextColor(Color.WHITE)
        }
    }

    fun setPrefixText(text: String): CountdownView = apply { prefix = text }

    fun setSuffixText(text: String): CountdownView = apply { suffix = text }

    fun start(onEnd: () -> Unit) {
        // Clears any pending tick first, so calling start twice never leaves two chains each
        // decrementing the count.
        cancel()
        this.onEnd = onEnd
        current = duration
        show()
        // With duration 5 and end value 0 the text runs 5, 4, 3, 2, 1, 0 and the callback fires at
        // 0, five seconds in; a duration at or below the end value ends at once.
        if (current <= endValue) onEnd() else timer.postDelayed(tick, 1000)
    }

    fun cancel() {
        timer.removeCallbacks(tick)
    }

    private fun step() {
        current--
        show()
        if (current <= endValue) onEnd?.invoke() else timer.postDelayed(tick, 1000)
    }

    private fun show() {
        text = "$prefix $current$suffix"
    }

    override fun onDetachedFromWindow() {
        cancel()
        super.onDetachedFromWindow()
    }
}

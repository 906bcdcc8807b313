package org.zendetro.x

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

// Палитра: светлая или тёмная по ночному режиму системы.
object C {
    val dark: Boolean
        get() = Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
    /** Changes with the palette, so cached drawings can tell when to rebuild. */
    val ver: Int get() = if (dark) 1 else 0

    private fun pick(night: Long, day: Long) = (if (dark) night else day).toInt()
    val BG get() = pick(0xFF0E1220, 0xFFF4F6FB)
    val CARD get() = pick(0xFF1A2033, 0xFFFFFFFF)
    val LINE get() = pick(0xFF2C3550, 0xFFDDE2EE)
    val TEXT get() = pick(0xFFF1F3F9, 0xFF141A2B)
    val GREY get() = pick(0xFF98A1B8, 0xFF5E677D)
    val BLUE get() = pick(0xFF4C7DFF, 0xFF2F5FE8)
    val BLUE_DARK get() = pick(0xFF2B4BC4, 0xFF1E3FB0)
    val BLUE_SOFT get() = pick(0xFF8FAEFF, 0xFF2F5FE8)
    val RED get() = pick(0xFFFF4D5E, 0xFFE5303F)
    val ON2 get() = pick(0xFFFF9A6B, 0xFFFF7A45)
    val ON_ICON get() = pick(0xFFFFC2C8, 0xFFC21F2E)
    val GOLD get() = pick(0xFFF2B533, 0xFFC98A00)
    val GOLD_SOFT get() = pick(0xFFFFD98A, 0xFF9A6A00)
    val ERR get() = pick(0xFFFF6B6B, 0xFFD32F2F)

    /** Text colour that reads on [bg]: black or white by luminance. */
    fun on(bg: Int): Int =
        if (0.299 * Color.red(bg) + 0.587 * Color.green(bg) + 0.114 * Color.blue(bg) > 150) Color.BLACK else Color.WHITE

    /** [a] moved towards [b] by [f] (0..1), channel by channel. */
    fun mix(a: Int, b: Int, f: Float): Int {
        fun m(x: Int, y: Int) = (x + (y - x) * f).toInt()
        return Color.argb(m(Color.alpha(a), Color.alpha(b)), m(Color.red(a), Color.red(b)),
            m(Color.green(a), Color.green(b)), m(Color.blue(a), Color.blue(b)))
    }

    fun grad(a: Int, b: Int, radius: Int, o: GradientDrawable.Orientation) =
        GradientDrawable(o, intArrayOf(a, b)).apply { cornerRadius = radius.toFloat() }

    fun round(color: Int, radius: Int) = GradientDrawable().apply { setColor(color); cornerRadius = radius.toFloat() }

    fun round(color: Int, radius: Int, stroke: Int, width: Int) = round(color, radius).apply { setStroke(width, stroke) }
}

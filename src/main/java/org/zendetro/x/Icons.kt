package org.zendetro.x

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

// Значки: пока простая заглушка — один круг нужного цвета и размера на любое имя.
object Icons {
    fun get(ctx: Context, name: String, color: Int, dp: Int): Drawable {
        val px = (dp * ctx.resources.displayMetrics.density).toInt()
        return GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color); setSize(px, px) }
    }
}

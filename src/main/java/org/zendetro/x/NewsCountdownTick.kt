/*
 * Counts down once per second on the box view's queue. When it reaches zero, it enables the close
 * control and makes the dialog cancelable.
 */
package org.zendetro.x

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView

// Обратный отсчёт: закрыть диалог новости можно только после его окончания.
class NewsCountdownTick(
    private val dialog: Dialog,
    private var left: Int,
    private val close: TextView,
    private val box: LinearLayout
) : Runnable {
    override fun run() {
        // A dismissed dialog ends the loop with no further repost.
        if (!dialog.isShowing) return
        // With left = 3, the control shows 3, 2 and 1 a second apart, then ✕.
        if (left <= 0) {
            close.text = "✕"
            close.isEnabled = true
            dialog.setCancelable(true)
        } else {
            close.text = "$left"
            left--
            box.postDelayed(this, 1000)
        }
    }
}

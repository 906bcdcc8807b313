/*
 * Runs when the selection animation ends. It restyles the tapped row as selected, shows its check
 * mark and hides the highlight. After a short delay, it dismisses the dialog and calls onClick.
 */
package org.zendetro.x

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

// По окончании анимации отмечает выбранную строку, затем закрывает диалог
// и выполняет действие выбора.
class PickLocationAnimatorListener(
    private val row: LinearLayout,
    private val check: ImageView,
    private val highlight: View,
    private val activity: MainActivity,
    private val accent: Int,
    private val dialog: Dialog,
    private val onClick: () -> Unit
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        row.background = MainActivity.pickLocationSelBg(accent, activity, true)
        check.visibility = View.VISIBLE
        highlight.visibility = View.GONE
        // The 220 ms delay keeps the selected state visible before the dialog closes. onClick runs
        // after dismiss.
        activity.later.postDelayed({
            dialog.dismiss()
            onClick()
        }, 220)
    }
}

/*
 * ON is false, and buy and resume have empty bodies, so their done callbacks are never invoked.
 */
package org.zendetro.x

import android.app.Activity
import android.content.Context
import org.json.JSONObject

// Встроенные покупки отключены: buy() и resume() — заглушки.
object StoreBilling {
    const val ON = false

    fun buy(act: Activity, months: Int, done: (gc: JSONObject, how: String) -> Unit) {
    }

    fun resume(ctx: Context, done: (gc: JSONObject, how: String) -> Unit) {
    }
}

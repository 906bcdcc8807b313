/*
 * Receives PackageInstaller status broadcasts and records the outcome in Updater.lastError.
 * Success clears it, a pending user action launches the system confirmation screen, and any other
 * status stores the installer's message.
 */
package org.zendetro.x

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

// Результат PackageInstaller: STATUS_PENDING_USER_ACTION несёт системный
// диалог подтверждения — поднимаем его сами.
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, which takes the error branch.
        val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> Updater.lastError = ""
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // The NEW_TASK flag is needed to start an activity from a receiver context. A null
                // confirm intent does nothing.
                if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> Updater.lastError = (
                i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "install failed")
        }
    }
}

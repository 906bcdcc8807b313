/*
 * Posts notifications about the end of a free period that Brain tracks. check reminds once per
 * free_until value when 1 to 180 seconds remain, out announces the end, and clear removes the
 * notification. All three use notification id 7, so each one replaces the last. soon checks the
 * same window as check.
 */
package org.zendetro.x

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

// За ~3 мин до конца free — одно напоминание; по тапу — MainActivity с watch_ad.
// Дедуп — remind_for = free_until.
object Remind {
    const val EXTRA = "watch_ad"
    const val SECONDS = 180L   // окно напоминания, сек
    private const val CHAN = "remind"
    private const val ID = 7

    fun check(ctx: Context) {
        if (!Brain.isFree(ctx)) return
        val p = Brain.prefs(ctx)
        if (!p.getBoolean("free_running", false)) return
        val left = Brain.freeLeft(ctx)
        val until = p.getLong("free_until", 0)
        // Example: 200 seconds left returns here; 120 seconds left goes on.
        if (left <= 0 || left > SECONDS) return             // far away or already gone
        if (p.getLong("remind_for", 0) == until) return     // already reminded this free
        // remind_for is written before posting, so if notify fails there is no retry for the same
        // free_until.
        p.edit().putLong("remind_for", until).apply()
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= 26)
            mgr.createNotificationChannel(NotificationChannel(CHAN, L.t("remind_chan"), NotificationManager.IMPORTANCE_HIGH))
        // out reuses request code ID with FLAG_UPDATE_CURRENT, so its tap intent replaces this
        // one's extras and the watch_ad flag is dropped.
        val open = PendingIntent.getActivity(ctx, ID,
            Intent(ctx, MainActivity::class.java).putExtra(EXTRA, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CHAN)
            .setSmallIcon(R.drawable.ic_stat_ae).setColor(0xFF6A3FE6.toInt())
            .setContentTitle(L.t("remind_title", (left + 59) / 60))
            .setContentText(L.t("remind_body", p.getInt("ad_minutes", 15)))
            .setContentIntent(open).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
        try { mgr.notify(ID, n.build()) } catch (e: Exception) {}
    }

    // free закончился — уведомление (тот же ID), тап просто открывает приложение.
    fun out(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= 26)
            mgr.createNotificationChannel(NotificationChannel(CHAN, L.t("remind_chan"), NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(ctx, ID,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CHAN).setSmallIcon(R.drawable.ic_stat_ae).setColor(0xFF6A3FE6.toInt())
            .setContentTitle(L.t("free_out_title"))
            .setContentText(L.t("free_out_body"))
            .setContentIntent(open).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
        try { mgr.notify(ID, n.build()) } catch (e: Exception) {}
    }

    // Снимает наше уведомление (тот же ID).
    fun clear(ctx: Context) { try { ctx.getSystemService(NotificationManager::class.java)?.cancel(ID) } catch (e: Exception) {}
    }

    // true, если free идёт и до конца осталось 1..SECONDS сек.
    fun soon(ctx: Context): Boolean {
        if (!Brain.isFree(ctx) || !Brain.prefs(ctx).getBoolean("free_running", false)) return false
        val left = Brain.freeLeft(ctx)
        // Zero is excluded and SECONDS itself is included.
        return left in 1..SECONDS
    }
}

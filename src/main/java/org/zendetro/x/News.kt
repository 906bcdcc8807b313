/*
 * Shows news items and posts notifications for new ones. fetch caches whatever Brain.news returns
 * under "news_items" and drops ids already recorded in "news_seen". notifyNew posts one
 * notification per item flagged push whose id is not in "news_pushed"; a tap opens MainActivity
 * with the id under EXTRA. schedule sets up NewsJob to repeat every 15 minutes, and that job calls
 * fetch and then notifyNew.
 */
package org.zendetro.x

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject

// Новости AE-X: периодический job и уведомления о новых.
// Заголовок/текст на языке L.lang, фолбэк ru→en→tk.
object News {
    const val EXTRA = "news_id"
    private const val CHAN = "news"
    private const val JOB = 7301

    fun pick(o: JSONObject?): String {
        if (o == null) return ""
        for (k in listOf(L.lang, "ru", "en", "tk")) {
            val v = o.optString(k)
            if (v.isNotEmpty()) return v
        }
        return ""
    }

    private fun ids(ctx: Context, k: String): MutableSet<Long> {
        // A missing key reads as "[]" and unparsable data becomes an empty set, so nothing counts
        // as seen or pushed.
        val a = try { JSONArray(Brain.prefs(ctx).getString(k, "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until a.length()).map { a.optLong(it) }.toMutableSet()
    }
    private fun saveIds(ctx: Context, k: String, s: Set<Long>) {
        // Only the 200 largest ids are kept, so older, smaller ids drop out once more than 200
        // have been recorded.
        Brain.prefs(ctx).edit().putString(k, JSONArray(s.sorted().takeLast(200)).toString()).apply()
    }

    fun markSeen(ctx: Context, id: Long) { saveIds(ctx, "news_seen", ids(ctx, "news_seen") + id) }

    // Тянет свежие новости, кладёт в кэш и отдаёт непрочитанные.
    fun fetch(ctx: Context): List<JSONObject> {
        // The full list is cached before filtering, so cached later applies the then-current seen
        // set to it.
        val arr = Brain.news(ctx)
        Brain.prefs(ctx).edit().putString("news_items", arr.toString()).apply()
        return unseen(ctx, arr)
    }

    // Только из кэша, без сети.
    fun cached(ctx: Context): List<JSONObject> {
        val arr = try { JSONArray(Brain.prefs(ctx).getString("news_items", "[]")) } catch (e: Exception) { JSONArray() }
        return unseen(ctx, arr)
    }

    private fun unseen(ctx: Context, arr: JSONArray): List<JSONObject> {
        val seen = ids(ctx, "news_seen")
        // Entries that are not objects are skipped, and items without an id are checked as id 0.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { !seen.contains(it.optLong("id")) }
    }

    // Пуш: новые с push, ещё не показанные. Каждая — своё уведомление (с картинкой, если есть).
    fun notifyNew(ctx: Context, items: List<JSONObject>) {
        val pushed = ids(ctx, "news_pushed")
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(NotificationChannel(CHAN, L.t("news_chan"), NotificationManager.IMPORTANCE_DEFAULT))
        for (item in items) {
            val id = item.optLong("id")
            if (!item.optBoolean("push") || pushed.contains(id)) continue
            // The request code comes from the news id, so each item keeps its own PendingIntent
            // with its own extra instead of sharing one.
            val open = PendingIntent.getActivity(ctx, id.toInt(),
                Intent(ctx, MainActivity::class.java).putExtra(EXTRA, id)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val title = pick(item.optJSONObject("title")).ifEmpty { "AE-X" }
            val body = pick(item.optJSONObject("body"))
            val b = NotificationCompat.Builder(ctx, CHAN)
                .setSmallIcon(R.drawable.ic_stat_ae).setColor(0xFF6A3FE6.toInt())
                .setContentTitle(title).setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(open).setAutoCancel(true)
            // If the image cannot be loaded or decoded, the text-only notification is kept; on
            // success, the picture style replaces the big-text style and body becomes its summary.
            item.optString("image").takeIf { p -> p.isNotEmpty() }?.let { path ->
                try {
                    val bytes = Brain.bytes(ctx, path)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bmp ->
                        b.setLargeIcon(bmp).setStyle(NotificationCompat.BigPictureStyle().bigPicture(bmp).setSummaryText(body))
                    }
                } catch (e: Exception) {}
            }
            // свой id на каждую (от id новости), но диапазон, чтоб не слипалось
            try { nm.notify(1000 + (id % 100000).toInt(), b.build()); pushed.add(id) } catch (e: Exception) {}
        }
        saveIds(ctx, "news_pushed", pushed)
    }

    fun schedule(ctx: Context) {
        val s = ctx.getSystemService(JobScheduler::class.java) ?: return
        val pending = s.getPendingJob(JOB)
        if (pending != null && pending.intervalMillis == 15 * 60_000L) return  // ровно 15 мин — не трогаем
        // иначе — (пере)ставить на 15 минут
        s.schedule(JobInfo.Builder(JOB, ComponentName(ctx, NewsJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60_000L)
            .setPersisted(true).build())
    }
}

package org.zendetro.x

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The client of the app's server ("the brain"): HTTP + JSON, values as form parameters.
 * A refusal of the brain ({"error": code, "arg": …}) becomes [BrainError], whose message is
 * L.t(code) - the codes are L keys (key_bad, key_happ, only_vip, xv_title…); a network failure
 * stays a plain exception. Key and free-time state live in [prefs].
 * Times from the brain (free_until, access_until, pass_until, VIP until) are epoch seconds.
 */
object Brain {
    /** A refusal of the brain; [code] is its error code, the message its L text. */
    class BrainError(val code: String, arg: String = "") :
        Exception(if (arg.isEmpty()) L.t(code) else L.t(code, arg))

    /** The app's shared preferences (keys, free time, caches, settings). */
    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("brain", Context.MODE_PRIVATE)

    // the brain's address: prefs brain_url, else the string resource
    private fun base(ctx: Context): String =
        (prefs(ctx).getString("brain_url", "").orEmpty().ifEmpty { ctx.getString(R.string.brain_url) }).trimEnd('/')

    /** The key in use, no network: the key the user entered, else the free key ("" if none yet). */
    fun activeKey(ctx: Context): String {
        val p = prefs(ctx)
        return p.getString("key", "").orEmpty().ifEmpty { p.getString("free_key", "").orEmpty() }
    }

    /** True when no user key is entered (the free mode). */
    fun isFree(ctx: Context): Boolean = prefs(ctx).getString("key", "").isNullOrEmpty()

    /** True when the free view applies: auto location, no node pick (free users). */
    fun freeView(ctx: Context): Boolean = isFree(ctx)

    /** Network: asks the brain for this device's free key (sending the install referrer), saves and returns it. */
    fun free(ctx: Context, referrer: String = ""): String {
        val j = call(ctx, "/free", "device" to device(ctx), "ref" to referrer)
        val k = j.getString("key")
        prefs(ctx).edit().putString("free_key", k).apply()
        keep(ctx, j)
        return k
    }

    // the stored free key, else a new one from the brain
    private fun freeKey(ctx: Context) = prefs(ctx).getString("free_key", "").orEmpty().ifEmpty { free(ctx) }

    // ANDROID_ID, else an id kept in prefs
    private fun device(ctx: Context): String {
        val id = try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) } catch (_: Exception) { null }
        if (!id.isNullOrEmpty()) return id
        val p = prefs(ctx)
        return p.getString("device", "").orEmpty().ifEmpty { UUID.randomUUID().toString().also { p.edit().putString("device", it).apply() } }
    }

    // free-time state of an answer: until (epoch s), bank (s), running
    private fun keep(ctx: Context, j: JSONObject) {
        if (!j.has("running")) return
        prefs(ctx).edit().putLong("free_until", j.optLong("until")).putLong("free_bank", j.optLong("bank"))
            .putBoolean("free_running", j.optBoolean("running")).putBoolean("exvip", false).apply()
    }

    /** Network: runs the free time from the bank; returns its end in epoch seconds (0 = nothing banked, watch an ad). */
    fun freeRun(ctx: Context): Long {
        val j = call(ctx, "/free/run", "key" to freeKey(ctx))
        keep(ctx, j)
        return if (j.optBoolean("running")) j.optLong("until") else 0L
    }

    /** Network: pauses the free time; what is left goes to the bank. */
    fun freePause(ctx: Context) {
        val k = prefs(ctx).getString("free_key", "").orEmpty()
        if (k.isNotEmpty()) keep(ctx, call(ctx, "/free/pause", "key" to k))
    }

    /** Seconds left until free_until (0 when over). */
    fun freeLeft(ctx: Context): Long =
        (prefs(ctx).getLong("free_until", 0) - System.currentTimeMillis() / 1000).coerceAtLeast(0)

    /** True after the brain refused free to this former VIP (remembered by [exvipErr]). */
    fun exvipBlocked(ctx: Context): Boolean = prefs(ctx).getBoolean("exvip", false)

    /** True when [e] is the former-VIP refusal; remembers it for [exvipBlocked]. */
    fun exvipErr(ctx: Context, e: Throwable): Boolean =
        (e is BrainError && e.code == "xv_title").also { if (it) prefs(ctx).edit().putBoolean("exvip", true).apply() }

    /** True when [e] says the key is unknown or deleted. */
    fun keyGone(e: Throwable): Boolean = e is BrainError && e.code == "key_bad"

    /** Drops the user's key (back to free); true if there was one. */
    fun dropKey(ctx: Context): Boolean {
        val had = !isFree(ctx)
        prefs(ctx).edit().remove("key").apply()
        return had
    }

    /** Network: the config JSON for [key] ("" = free) and [mode] (global/game); cached under last_config[_game] with _key and _at (ms). */
    fun singbox(ctx: Context, key: String, mode: String): String {
        val k = key.ifEmpty { freeKey(ctx) }
        val cfg = call(ctx, "/config", "key" to k, "mode" to mode).toString()
        val s = if (mode == "game") "last_config_game" else "last_config"
        prefs(ctx).edit().putString(s, cfg).putString("${s}_key", k).putLong("${s}_at", System.currentTimeMillis()).apply()
        return cfg
    }

    /** The cached config of [mode], or null. */
    fun cachedConfig(ctx: Context, mode: String): String? =
        prefs(ctx).getString(if (mode == "game") "last_config_game" else "last_config", null)

    /** Network: the nodes' loads as JSON ({"node": load %}) for Global.setLoads. */
    fun loads(ctx: Context): String = call(ctx, "/loads").toString()

    /** Network: the brain's config epoch (epoch seconds of its node list). */
    fun epoch(ctx: Context): Long = call(ctx, "/epoch").getLong("epoch")

    /**
     * Network: the key's subscription: state (free / vip), until (epoch s, 0 = no end), nodes
     * [{name, country, display, ways:[{mode}]}], country (the caller's), ad_minutes, and for free
     * keys bank / running / until (free time end). Saved as last_sub.
     * Refusals: key_bad, key_happ, key_expired, xv_title (former VIP, free closed).
     */
    fun sub(ctx: Context, key: String): JSONObject {
        val j = call(ctx, "/sub", "key" to key.ifEmpty { freeKey(ctx) })
        prefs(ctx).edit().putString("last_sub", j.toString()).putInt("ad_minutes", j.optInt("ad_minutes", 15)).apply()
        if (j.optString("state") == "free") keep(ctx, j)
        return j
    }

    /** Network: hands the engine's events to the brain. */
    fun event(ctx: Context, ev: String) { call(ctx, "/event", "key" to activeKey(ctx), "ev" to ev) }

    /** Network: the ad config for [key] (ads_enabled, units, ad_minutes…); keeps ad_minutes. */
    fun ads(ctx: Context, key: String): JSONObject =
        call(ctx, "/ads", "key" to key.ifEmpty { freeKey(ctx) }).also { prefs(ctx).edit().putInt("ad_minutes", it.optInt("ad_minutes", 15)).apply() }

    /** Network: whether an interstitial ([kind] "inter") or app-open ("open") may show now. */
    fun adInter(ctx: Context, key: String, via: String, kind: String = "inter", note: String = ""): Boolean =
        call(ctx, "/ad/inter", "key" to key, "via" to via, "kind" to kind, "note" to note).optBoolean("show")

    /** Network: an ad ticket: ticket, via, pass_until (epoch s), stage_max_sec, access_until. */
    fun flowStart(ctx: Context, key: String, via: String, note: String): JSONObject =
        call(ctx, "/flow/start", "key" to key, "via" to via, "note" to note)

    /** Network: cancels an ad ticket. */
    fun flowCancel(ctx: Context, key: String, ticket: String) { call(ctx, "/flow/cancel", "key" to key, "ticket" to ticket) }

    /** Network: claims the reward of a ticket: ad_progress, ads_needed, bank (s), running, access_until (epoch s). */
    fun flowClaim(ctx: Context, key: String, ticket: String): JSONObject =
        call(ctx, "/flow/claim", "key" to key, "ticket" to ticket)

    /** Network: the news items [{id, push, title{lang}, body{lang}, image path}]. */
    fun news(ctx: Context): JSONArray = call(ctx, "/news").getJSONArray("items")

    /** Network: the bytes at [path] on the brain (or a full URL). */
    fun bytes(ctx: Context, path: String): ByteArray {
        val c = URL(url(ctx, path)).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 20_000
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    /** Network: update info for this build: code, path, size, sha256, mirrors, min_code, min_code_play. */
    fun update(ctx: Context, source: String): JSONObject = call(ctx, "/update", "source" to source, "code" to 71)

    /** True when [url] points at the brain's own host. */
    fun isBrainUrl(ctx: Context, url: String): Boolean =
        try { URL(url).host.equals(URL(base(ctx)).host, true) } catch (_: Exception) { false }

    /** Network: downloads [path] of the brain into [f] ([size] bytes), resuming a shorter file; progress gets the bytes so far. Throws on failure. */
    fun download(ctx: Context, path: String, f: File, size: Long, progress: (Long) -> Unit) = fetch(url(ctx, path), f, size, progress)

    /** Network: tries each mirror in turn; true once one delivered [size] bytes into [f]. */
    fun downloadMirrors(ctx: Context, urls: List<String>, f: File, size: Long, progress: (Long) -> Unit): Boolean {
        for (u in urls) try { fetch(u, f, size, progress); return true } catch (_: Exception) {}
        return false
    }

    private fun url(ctx: Context, path: String) = if (path.startsWith("http")) path else base(ctx) + "/" + path.trimStart('/')

    private fun fetch(url: String, f: File, size: Long, progress: (Long) -> Unit) {
        if (f.length() >= size) f.delete()
        val have = f.length()
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 30_000
        if (have > 0) c.setRequestProperty("Range", "bytes=$have-")
        try {
            val code = c.responseCode
            if (code != 200 && code != 206) throw IOException("HTTP $code")
            // 206: the rest follows the part we have; 200: the whole file again
            var done = if (code == 206) have else 0L
            FileOutputStream(f, code == 206).use { out ->
                c.inputStream.use { inp ->
                    val b = ByteArray(65536); var n: Int
                    while (inp.read(b).also { n = it } >= 0) { out.write(b, 0, n); done += n; progress(done) }
                }
            }
            if (f.length() != size) throw IOException("size ${f.length()} of $size")
        } finally { c.disconnect() }
    }

    // POST form → JSON; {"error": …} is a BrainError, anything else that fails an IOException
    private fun call(ctx: Context, path: String, vararg kv: Pair<String, Any?>): JSONObject {
        val body = kv.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v?.toString() ?: "", "UTF-8") }
        val c = URL(base(ctx) + path).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 20_000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        try {
            c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val j = try { JSONObject(text) } catch (_: Exception) { null }
            if (j != null && j.has("error")) throw BrainError(j.getString("error"), j.optString("arg"))
            if (code >= 400 || j == null) throw IOException("$path: HTTP $code")
            return j
        } finally { c.disconnect() }
    }
}

package org.zendetro.x

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rewarded ads.
 *
 * Before the ad the device picks a way to Google: its own VPN, direct,
 * a free exit node or the main nodes. The reward is confirmed by the brain via SSV.
 */
object AdFlow {

    private const val TAG = "AexX"
    /** Milliseconds the ads way is held after the ad is closed. */
    private const val HOLD_MS = 12_000L

    /** Google's sample ad units. */
    private val TEST_UNITS = mapOf(
        "rewarded" to "ca-app-pub-3940256099942544/5224354917",
        "interstitial" to "ca-app-pub-3940256099942544/1033173712",
        "app_open" to "ca-app-pub-3940256099942544/9257395921",
    )
    // Fallback live units when the config has none.
    private val LIVE_UNITS = mapOf(
        "rewarded" to "ca-app-pub-0000000000000000/0000000001",
        "interstitial" to "ca-app-pub-0000000000000000/0000000002",
        "app_open" to "ca-app-pub-0000000000000000/0000000003",
    )

    /** Google hosts for the direct check. Overridden by the config's direct_hosts. */
    private val DIRECT = listOf(
        "googleads.g.doubleclick.net",
        "pagead2.googlesyndication.com",
        "www.googleadservices.com",
    )

    /** Stage in progress — stays `true` until the stage is really done, so that a second launch doesn't slip in. */
    @Volatile
    var busy = false
    /** Human-readable phase of the current stage. */
    @Volatile
    var phase: String = ""

    @Volatile
    private var inited = false

    /** MobileAds.initialize was already called. */
    @Volatile
    private var initStarted = false
    /** Ticket of the current flow. */
    @Volatile
    private var ticket: String = ""
    /** Stage generation: a new start invalidates the old chain. */
    @Volatile
    private var run = 0
    /** The ad opened through a node — remember to bring the main VPN back afterwards. */
    @Volatile
    private var restore = false
    /** The load through the device's VPN was already retried once in this stage. */
    @Volatile
    private var vpnRetried = false
    /** When the last rewarded was credited — interstitials wait after it. */
    @Volatile
    private var lastReward = 0L
    /** When app-open was last tried. */
    @Volatile
    private var openTried = 0L
    /** The account key of the current stage. */
    @Volatile
    private var key: String = ""
    /** When the last ad was closed — the ads way is held [HOLD_MS] from here. */
    @Volatile
    private var closedAt = 0L
    @Volatile
    private var stageVia = ""

    /** Ad config cached in prefs under ads_cfg; empty on a parse error. */
    fun cfg(ctx: Context): JSONObject = try {
        JSONObject(Brain.prefs(ctx).getString("ads_cfg", "{}") ?: "{}")
    } catch (_: Exception) {
        JSONObject()
    }

    fun save(ctx: Context, j: JSONObject?) {
        if (j != null) Brain.prefs(ctx).edit().putString("ads_cfg", j.toString()).apply()
    }

    /** Ads are on for a free account when the config enables them and this build (71) is new enough. */
    fun on(ctx: Context): Boolean {
        val c = cfg(ctx)
        // show_ads_min_version wins, else ads_min_vc; with neither key the 9999 default keeps ads
        // off for build 71.
        return Brain.isFree(ctx) && c.optBoolean("ads_enabled") && 71 >= c.optInt("show_ads_min_version", c.optInt("ads_min_vc", 9999))
    }

    /** Why ads stay off: "version" when this build is too old, else the config's ads_off. */
    fun off(ctx: Context): String {
        val c = cfg(ctx)
        // Default 0 here, so a missing key never yields "version"; on() may still be false by its
        // own 9999 default.
        if (71 < c.optInt("show_ads_min_version", 0)) return "version"
        return c.optString("ads_off")
    }

    fun refresh(ctx: Context) {
        try {
            save(ctx, Brain.ads(ctx, Brain.activeKey(ctx)))
        } catch (e: Exception) {
            Log.i(TAG, "ads cfg: ${e.message}")
        }
    }

    /** Test units unless the config's units_mode is live. */
    fun testUnits(ctx: Context): Boolean = cfg(ctx).optString("units_mode", "test") != "live"

    /** Ad unit for [place]: the configured one if it belongs to the right account, else the built-in fallback. */
    fun unit(ctx: Context, place: String): String {
        val id = if (testUnits(ctx)) {
            cfg(ctx).optJSONObject("ad_units")?.optJSONObject("google_test")?.optString(place)?.takeIf { it.startsWith("ca-app-pub-3940256099942544/") }
                ?: TEST_UNITS.getValue(place)
        } else {
            // A configured live unit is kept only if it starts with the built-in publisher part
            // plus '/'.
            cfg(ctx).optJSONObject("ad_units")?.optJSONObject("google")?.optString(place)?.takeIf { it.startsWith("ca-app-pub-0000000000000000/") }
                ?: LIVE_UNITS.getValue(place)
        }
        Log.i(TAG, "ad unit $place (${if (testUnits(ctx)) "test" else "live"}): $id")
        return id
    }

    /**
     * Exits to try: ads_nodes, or ads_node alone when the list is missing.
     * Entries without addr are dropped.
     */
    fun nodes(ctx: Context): List<JSONObject> {
        val c = cfg(ctx)
        var arr = c.optJSONArray("ads_nodes")
        if (arr == null) {
            arr = JSONArray()
            c.optJSONObject("ads_node")?.let { if (it.optString("addr").isNotEmpty()) arr.put(it) }
        }
        // Entries that are not objects or have no addr are dropped, so an empty list means no
        // exits.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.optString("addr").isNotEmpty() }
    }

    /** Whether any Google host completes a TLS handshake from here within [waitMs]. */
    fun directOk(ctx: Context, waitMs: Long = 2500L): Boolean {
        val listed = cfg(ctx).optJSONArray("direct_hosts")?.let { a -> (0 until a.length()).map { a.getString(it) }.filter { it.isNotBlank() } }
        // A missing, empty or all-blank direct_hosts list falls back to DIRECT.
        val hosts = listed?.takeIf { it.isNotEmpty() } ?: DIRECT
        val done = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        // The latch opens on the first completed handshake or after the last host fails, whichever
        // comes first.
        val left = AtomicInteger(hosts.size)
        val t0 = System.currentTimeMillis()
        for (h in hosts) {
            Thread {
                try {
                    (SSLSocketFactory.getDefault().createSocket() as SSLSocket).use { s ->
                        s.connect(InetSocketAddress(h, 443), waitMs.toInt())
                        s.soTimeout = waitMs.toInt()
                        s.startHandshake()
                        if (done.compareAndSet(false, true)) Log.i(TAG, "ads direct: $h answered in ${System.currentTimeMillis() - t0} ms")
                        latch.countDown()
                    }
                } catch (e: Exception) {
                    Log.i(TAG, "ads direct: $h — ${e.javaClass.simpleName} ${e.message.orEmpty()}".take(160))
                } finally {
                    if (left.decrementAndGet() == 0) latch.countDown()
                }
            }.apply { isDaemon = true; start() }
        }
        // The 200 ms margin covers thread start. After it the answer is whatever done holds, and
        // late threads still finish on their own.
        latch.await(waitMs + 200, TimeUnit.MILLISECONDS)
        return done.get()
    }

    class Route(val via: String, val note: String, val vpnOn: Boolean)

    /** Picks the ads way from whether the device's VPN is up, whether Google answers and how many exits there are. */
    fun route(ctx: Context): Route {
        /**
         * A running ads stage is not the user's VPN.
         */
        val vpnUp = XVpnService.running && !XVpnService.adsStage
        val t0 = System.currentTimeMillis()
        val googleOk = directOk(ctx)
        val netMs = System.currentTimeMillis() - t0
        val exits = nodes(ctx).size
        val via = when {
            vpnUp && googleOk -> "vpn"
            googleOk -> "direct"
            // For example, no VPN, Google closed and 0 exits gives "main"; 2 exits gives "node"; a
            // VPN up, Google closed and 0 exits falls to "vpn".
            !vpnUp || exits != 0 -> if (exits == 0) "main" else "node"
            else -> "vpn"
        }
        val note = (if (vpnUp) "vpn-exit " else "net ") + (if (googleOk) "open" else "closed") + " ${netMs}ms exits=$exits → $via"
        Log.i(TAG, "ads route: $note")
        return Route(via, note, vpnUp)
    }

    private fun restoreMain(ctx: Context) {
        if (!restore) return
        // Cleared first, so a second call in the same stage does nothing.
        restore = false
        val p = Brain.prefs(ctx)
        Log.i(TAG, "ads stage: the user's VPN back")
        val back = Intent(ctx, XVpnService::class.java)
            .putExtra(XVpnService.EXTRA_MODE, p.getString("svc_mode", "global") ?: "global")
            .putExtra(XVpnService.EXTRA_NODE, p.getString("svc_node", "") ?: "")
        try {
            // From API 26 a background start needs startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(back) else ctx.startService(back)
        } catch (e: Exception) {
            Log.i(TAG, "ads stage: VPN back: ${e.message}")
        }
    }

    private fun say(a: Activity, p: String) {
        phase = p
    }

    /**
     * A whole ads stage: ticket, way, the ad, claim.
     * [done] gets the result and "connect", an error text or "".
     */
    fun start(a: MainActivity, thenConnect: Boolean, done: (Boolean, String) -> Unit) {
        if (busy) return
        busy = true
        vpnRetried = false
        restore = false
        // Every thread of this stage carries me and stops once run moves on.
        val me = ++run
        // End of the stage — but strictly for its own run: a stuck old flow must not cut off a later stage.
        fun end(ok: Boolean, n: String) {
            // A stage ends only for its own run. Once abort or a newer start has bumped run, this
            // stale chain neither clears busy nor calls done.
            if (me != run) return
            busy = false
            phase = ""
            a.runOnUiThread { done(ok, n) }
        }
        say(a, L.t("ad_wait"))
        Thread {
            try {
                // The stored free key is used, else one is fetched from the brain.
                key = Brain.prefs(a).getString("free_key", "").orEmpty().ifEmpty { Brain.free(a) }
                refresh(a)
                if (!on(a)) return@Thread end(false, "off")
                val rt = route(a)
                var via = rt.via
                var tk = Brain.flowStart(a, key, via, rt.note)
                ticket = tk.getString("ticket")
                via = tk.optString("via", via)
                // The brain chose the main nodes while the user's VPN is up. The ticket is
                // cancelled and reissued as "vpn", so the ad loads through the running VPN instead
                // of staging the main nodes.
                if (rt.vpnOn && via == "main") {
                    try { Brain.flowCancel(a, key, ticket) } catch (_: Exception) {}
                    tk = Brain.flowStart(a, key, "vpn", rt.note + " (exit full)")
                    ticket = tk.getString("ticket")
                    via = "vpn"
                }
                // restore is set only when the user's VPN was up and the ads way is a node, since
                // that stage replaces the user's tunnel. It also makes stage() skip the main-node
                // fallback (mainToo = !restore).
                restore = rt.vpnOn && via == "node"
                Log.i(TAG, "ads stage: ticket ${ticket.take(6)}… via $via pass=${tk.optLong("pass_until")}")
                // Access the brain grants at ticket time is stored at once, even if the ad later
                // fails.
                if (tk.optLong("access_until") > 0) Brain.prefs(a).edit().putLong("free_until", tk.optLong("access_until")).apply()
                // Started after the ticket so that a timeout abort can cancel it.
                watchdog(a, me, tk.optInt("stage_max_sec", 300))
                if (via == "node" || via == "main") {
                    if (!stage(a, me, via, mainToo = !restore)) {
                        // No way came up: with the user's VPN taken down, bring it back and load through it.
                        if (!restore || me != run) { abortQuiet(a, me); return@Thread end(false, L.t("ad_nonet")) }
                        try { Brain.flowCancel(a, key, ticket) } catch (_: Exception) {}
                        restoreMain(a)
                        // Wait for the user's VPN to come back.
                        val back = System.currentTimeMillis() + 20_000
                        Thread.sleep(1000)
                        // Waits up to 20 s, and only while this run is current. The 1 s sleep
                        // before it gives the service time to report starting.
                        while (me == run && (XVpnService.starting || !XVpnService.running) && System.currentTimeMillis() < back) Thread.sleep(250)
                        tk = Brain.flowStart(a, key, "vpn", rt.note + " (no exit passes)")
                        ticket = tk.getString("ticket")
                        via = "vpn"
                    } else via = stageVia
                }
                // Superseded while staging: the newer run owns the outcome.
                if (me != run) return@Thread
                show(a, me, via, thenConnect, ::end)
            } catch (e: Brain.BrainError) {
                abortQuiet(a, me)
                end(false, e.message ?: "?")
            } catch (e: Exception) {
                Log.i(TAG, "ads stage: ${e.message}")
                abortQuiet(a, me)
                end(false, L.t("ad_err", e.message.orEmpty()))
            }
        }.start()
    }

    /**
     * Brings up the ads way: through a node — the exits in order until one passes traffic,
     * then, if [mainToo], the main nodes; through main — the main nodes at once.
     * stageVia gets the way taken.
     */
    private fun stage(a: MainActivity, me: Int, via0: String, mainToo: Boolean = true): Boolean {
        say(a, L.t("ad_stage"))
        if (via0 == "node") {
            val exits = nodes(a)
            for (i in exits.indices) {
                if (me != run) return false
                Log.i(TAG, "ads stage: exit ${i + 1}/${exits.size} ${exits[i].optString("addr")}:${exits[i].optInt("port")}")
                if (tunnel(a, me, "node", i)) { stageVia = "node"; return true }
                // Each failed exit is torn down before the next one is tried.
                stopTunnel(a)
            }
            // No exit passed traffic: try the main nodes.
            if (me != run || !mainToo) return false
            Log.i(TAG, "ads stage: no exit passes traffic, through the main nodes")
            try { Brain.flowCancel(a, key, ticket) } catch (_: Exception) {}
            val tk = Brain.flowStart(a, key, "main", "exits dead → main")
            ticket = tk.getString("ticket")
            // Without a pass for the main nodes there is no point bringing them up.
            if (tk.optLong("pass_until") <= 0) return false
        }
        stageVia = "main"
        return tunnel(a, me, "main")
    }

    /** Loads and shows the rewarded ad; a failed load through the VPN or direct gets one more way. */
    private fun show(a: MainActivity, me: Int, via: String, thenConnect: Boolean, end: (Boolean, String) -> Unit) {
        say(a, L.t("ad_loading"))
        val tk = ticket
        // Through the device's VPN: once per stage, a fresh tunnel and one more load.
        val retry = if (via == "vpn" && !vpnRetried) { t: String ->
            Thread {
                if (me != run) return@Thread
                vpnRetried = true
                Log.i(TAG, "ads stage: load through the VPN failed ($t), the tunnel anew and once more")
                a.startService(Intent(a, XVpnService::class.java).setAction(XVpnService.ACTION_RECONNECT))
                val up = System.currentTimeMillis() + 15_000
                Thread.sleep(1500)
                // Waits up to 15 s for the reconnected tunnel. The 1.5 s before lets the reconnect
                // begin, and the 1.5 s after lets it settle before the new load.
                while ((XVpnService.starting || !XVpnService.running) && System.currentTimeMillis() < up) Thread.sleep(250)
                Thread.sleep(1500)
                if (me == run) show(a, me, via, thenConnect, end)
            }.start()
        } else null
        // The VPN retry is used once per stage: vpnRetried is set inside the retry thread, so the
        // second show() passes no loadFail and a failure goes straight to finish().
        if (via == "vpn" && retry != null) return rewardedRetry(a, me, tk, retry, thenConnect, end)
        // Direct load failed: cancel the ticket, bring up a tunnel and load again.
        val switchOff = if (via == "direct") { t: String ->
            Thread {
                if (me != run) return@Thread
                Log.i(TAG, "ads stage: direct load failed ($t), through the tunnel")
                try { Brain.flowCancel(a, key, tk) } catch (_: Exception) {}
                try {
                    // An empty exit list goes straight to the main nodes.
                    val via2 = if (nodes(a).isEmpty()) "main" else "node"
                    val tk2 = Brain.flowStart(a, key, via2, "direct load failed ($t) → $via2".take(120))
                    ticket = tk2.getString("ticket")
                    // mainToo = false: after a failed direct load the brain has only issued a
                    // ticket for via2, so no new main ticket is requested here.
                    if (!stage(a, me, tk2.optString("via", via2), mainToo = false)) {
                        abortQuiet(a, me); end(false, L.t("ad_nonet"))
                    } else if (me == run) show(a, me, stageVia, thenConnect, end)
                } catch (e: Exception) { abortQuiet(a, me); end(false, e.message ?: "?") }
            }.start()
        } else null
        a.runOnUiThread {
            rewarded(a, unit(a, "rewarded"), key, tk, switchOff) { earned, err ->
                Thread { finish(a, me, tk, via, earned, err, thenConnect, end) }.start()
            }
        }
    }

    /** Shows the rewarded ad through the device's VPN with [retry] on a failed load. */
    private fun rewardedRetry(a: MainActivity, me: Int, t: String, retry: (String) -> Unit, thenConnect: Boolean, end: (Boolean, String) -> Unit) {
        // Same as show()'s load, with retry as loadFail and the way fixed to "vpn".
        a.runOnUiThread { rewarded(a, unit(a, "rewarded"), key, t, retry) { earned, err -> Thread { finish(a, me, t, "vpn", earned, err, thenConnect, end) }.start() } }
    }

    /** After the ad: claim the reward with the brain, hold the way, bring the tunnel down and report. */
    private fun finish(a: MainActivity, me: Int, t: String, via: String, earned: Boolean, err: String, thenConnect: Boolean, end: (Boolean, String) -> Unit) {
        if (me != run) return
        closedAt = System.currentTimeMillis()
        if (!earned) {
            Log.i(TAG, "ads stage: no reward ($err)")
            // Closed through a tunnel: the way is still held before it is dropped.
            if (via != "vpn" && via != "direct" && err.isEmpty()) Thread.sleep(HOLD_MS)
            if (me != run) return
            abortQuiet(a, me)
            return end(false, err.ifEmpty { L.t("ad_closed") })
        }
        say(a, L.t("ad_confirm"))
        val give = System.currentTimeMillis() + 45_000
        var res: JSONObject? = null
        var stopErr = ""
        // The claim is retried every 2 s for up to 45 s. A null result or a transport error
        // retries, a BrainError stops at once, and res stays null if nothing succeeded.
        while (me == run && System.currentTimeMillis() < give) {
            try {
                res = Brain.flowClaim(a, key, t)
                if (res != null) break
            } catch (e: Brain.BrainError) {
                // The brain refused: no retry.
                stopErr = e.message.orEmpty(); break
            } catch (e: Exception) { stopErr = e.message.orEmpty() }
            Thread.sleep(2000)
        }
        if (me != run) return
        if (via != "vpn") {
            // Holds only what is left of HOLD_MS since the close. For example, a claim that took 5
            // s leaves 12_000 − 5_000 = 7_000 ms to wait. Direct has nothing to hold.
            val wait = if (via == "direct") 0L else (closedAt + HOLD_MS - System.currentTimeMillis())
            if (wait > 0) {
                Log.i(TAG, "ads stage: holding the ads way ${wait / 1000} s more")
                Thread.sleep(wait)
            }
            if (me != run) return
            stopTunnel(a)
        }
        // Read before restoreMain(), which clears restore.
        val back = restore
        restoreMain(a)
        if (res == null) {
            Log.i(TAG, "ads stage: reward not confirmed ($stopErr)")
            return end(false, L.t("ad_noconfirm") + if (stopErr.isNotEmpty()) " ($stopErr)" else "")
        }
        lastReward = System.currentTimeMillis()
        Log.i(TAG, "ads stage: reward confirmed, bank ${res.optLong("bank")} until ${res.optLong("access_until")}")
        val editor = Brain.prefs(a).edit()
            .putInt("ad_progress", res.optInt("ad_progress"))
            .putInt("ads_needed", res.optInt("ads_needed", 1))
            .putLong("free_bank", res.optLong("bank"))
            .putBoolean("free_running", res.optBoolean("running"))
        // free_until is updated only while the brain reports access running.
        if (res.optBoolean("running")) editor.putLong("free_until", res.optLong("access_until"))
        editor.apply()
        Remind.clear(a)
        // Let the ads tunnel wind down before the caller connects.
        if (thenConnect && via != "vpn" && !back) {
            val c = System.currentTimeMillis() + 6000
            while ((XVpnService.running || XVpnService.starting) && System.currentTimeMillis() < c) Thread.sleep(200)
        }
        end(true, if (thenConnect && via != "vpn" && !back) "connect" else "")
    }

    /** Brings the ads tunnel up and waits until it is up and passes traffic. */
    private fun tunnel(a: Activity, me: Int, via: String, exit: Int = 0): Boolean {
        val intent = Intent(a, XVpnService::class.java).putExtra(XVpnService.EXTRA_MODE, "ads").putExtra(XVpnService.EXTRA_VIA, via).putExtra(XVpnService.EXTRA_EXIT, exit)
        if (Build.VERSION.SDK_INT >= 26) a.startForegroundService(intent) else a.startService(intent)
        val up = System.currentTimeMillis() + 25_000
        Thread.sleep(500)
        // After the first second keep waiting only while the service is starting or running.
        while (me == run && (!XVpnService.running || !XVpnService.adsStage)
            && System.currentTimeMillis() < up
            && (XVpnService.starting || XVpnService.running || System.currentTimeMillis() <= up - 24_000)
        ) Thread.sleep(250)
        if (!XVpnService.running || !XVpnService.adsStage) {
            Log.i(TAG, "ads stage: tunnel did not come up (${XVpnService.status})")
            return false
        }
        // The main nodes get 40 s to pass traffic and an exit gets 12 s, probing every 1.5 s while
        // the ads stage is still up.
        val pass = System.currentTimeMillis() + (if (via == "main") 40_000 else 12_000)
        while (me == run && System.currentTimeMillis() < pass && XVpnService.adsStage) {
            if (probe()) { Log.i(TAG, "ads stage: tunnel $via works"); return true }
            Thread.sleep(1500)
        }
        Log.i(TAG, "ads stage: tunnel $via does not pass traffic")
        return false
    }

    private fun probe(): Boolean {
        // A hard wall-clock limit on top of the socket timeouts.
        val ok = AtomicBoolean(false)
        // join() returns after 6 s even if the probe hangs; ok then stays false. As a daemon, the
        // stuck thread does not keep the process alive.
        val t = Thread { ok.set(probe0()) }.apply { isDaemon = true; start() }
        t.join(6000)
        return ok.get()
    }

    private fun probe0(): Boolean = try {
        // generate_204 answers 204 with no body when the internet is reached; any other code, such
        // as a portal page, counts as no traffic.
        val c = URL("https://www.gstatic.com/generate_204").openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 5000; c.useCaches = false
        (c.responseCode == 204).also { c.disconnect() }
    } catch (_: Exception) { false }

    /** Brings the tunnel down on the spot and waits for the dismantle. */
    private fun stopTunnel(ctx: Context) {
        // Only an ads tunnel or a starting service is torn down.
        if (!XVpnService.adsStage && !XVpnService.starting) return
        // With an ads overlay, only the ads stage is dropped, so it waits (up to 8 s) for adsStage
        // to clear rather than for the whole service to stop.
        if (XVpnService.adsOverlay) {
            ctx.startService(Intent(ctx, XVpnService::class.java).setAction(XVpnService.ACTION_STOP))
            val down = System.currentTimeMillis() + 8000
            Thread.sleep(300)
            while ((XVpnService.adsStage || XVpnService.starting) && System.currentTimeMillis() < down) Thread.sleep(150)
            return
        }
        ctx.startService(Intent(ctx, XVpnService::class.java).setAction(XVpnService.ACTION_STOP))
        val down = System.currentTimeMillis() + 5000
        // Waits up to 5 s for the service to stop entirely.
        while ((XVpnService.running || XVpnService.starting) && System.currentTimeMillis() < down) Thread.sleep(150)
    }

    private fun abortQuiet(ctx: Context, me: Int) {
        if (me != run) return
        if (ticket.isNotEmpty()) try { Brain.flowCancel(ctx, key, ticket) } catch (_: Exception) {}
        ticket = ""
        stopTunnel(ctx)
        restoreMain(ctx)
    }

    /** Cancels a running stage. Always ok to call. */
    fun abort(ctx: Context, why: String) {
        if (!busy) return
        val me = run
        Log.i(TAG, "ads stage: abort ($why)")
        // run++ invalidates this stage's chain, but only if no newer stage started while
        // abortQuiet ran.
        Thread { abortQuiet(ctx.applicationContext, me); if (me == run) { run++; busy = false; phase = "" } }.start()
    }

    /** Aborts the stage if it runs longer than [sec] (kept within 60..900 s). */
    private fun watchdog(ctx: Context, me: Int, sec: Int) {
        Thread {
            // Clamped: 30 becomes 60 and 1200 becomes 900. The default from the ticket is 300.
            // Another interrupt than the one caught ends the watchdog silently.
            try { Thread.sleep(sec.coerceIn(60, 900) * 1000L) } catch (_: InterruptedException) { return@Thread }
            if (me == run && busy) abort(ctx, "stage longer than $sec s")
        }.apply { isDaemon = true; start() }
    }

    /**
     * Sets the test devices from the config, starts the SDK once and calls [then] once:
     * when the SDK is ready or after 3 s, whichever comes first.
     */
    fun init(a: Activity, then: () -> Unit) {
        val ids = cfg(a).optJSONArray("test_devices")?.let { ja -> (0 until ja.length()).map { ja.getString(it) } } ?: emptyList()
        if (ids.isNotEmpty())
            MobileAds.setRequestConfiguration(RequestConfiguration.Builder().setTestDeviceIds(ids).build())
        // The test-device config above is applied on every call, even when the SDK is already up.
        if (inited) return then()
        val done = AtomicBoolean(false)
        // Both the 3 s timer and the readiness poll call go. done makes then() run exactly once.
        val go = {
            if (done.compareAndSet(false, true)) then()
        }
        if (!initStarted) {
            initStarted = true
            MobileAds.initialize(a.applicationContext) {
                inited = true; Log.i(TAG, "ads sdk ready")
            }
        }
        a.window.decorView.postDelayed({ go() }, 3000)
        Thread {
            val stop = System.currentTimeMillis() + 3000
            while (!inited && System.currentTimeMillis() < stop) Thread.sleep(100)
            if (inited) a.runOnUiThread { go() }
        }.start()
    }

    /**
     * Rewarded load+show. [done] is called at most once with whether the reward was earned.
     * A failed load or no load in time (20 s with [loadFail], else 45 s) goes to [loadFail]
     * when it is given, else to [done] as false.
     */
    private fun rewarded(a: Activity, unit: String, key: String, t: String, loadFail: ((String) -> Unit)?, done: (Boolean, String) -> Unit) {
        val end = AtomicBoolean(false)
        val loaded = AtomicBoolean(false)
        // end is shared by the timeout and the load callbacks, so exactly one of done or loadFail
        // runs.
        val finish = { ok: Boolean, err: String -> if (end.compareAndSet(false, true)) done(ok, err) }
        a.window.decorView.postDelayed({
            if (!loaded.get()) {
                // Only 20 s is allowed when another way can still be tried, 45 s when this is the
                // last one.
                if (loadFail != null && end.compareAndSet(false, true)) loadFail("timeout")
                else finish(false, L.t("ad_noload", "timeout"))
            }
        }, if (loadFail != null) 20_000L else 45_000L)
        init(a) {
        // SSV so Google can confirm through our server:
        // userId = account key, customData = ticket.
        RewardedAd.load(a, unit, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                // A load that arrives after the timeout already resolved the stage is dropped
                // unshown.
                if (end.get()) return // the stage has already been resolved
                loaded.set(true)
                ad.setServerSideVerificationOptions(ServerSideVerificationOptions.Builder().setUserId(key).setCustomData(t).build())
                // Set by the reward callback during show(), before dismissal reads it.
                var earned = false
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    // Any close reports whether the reward was earned.
                    override fun onAdDismissedFullScreenContent() = finish(earned, "")
                    override fun onAdFailedToShowFullScreenContent(e: AdError) = finish(false, L.t("ad_noshow", e.message))
                    // Diagnostics only.
                    override fun onAdImpression() {
                        Log.i(TAG, "ads stage: impression recorded (vpn=${XVpnService.running} stage=${XVpnService.adsStage} overlay=${XVpnService.adsOverlay})")
                    }
                }
                Log.i(TAG, "ads stage: rewarded loaded, showing")
                ad.show(a) { earned = true; Log.i(TAG, "ads stage: reward earned (waiting for SSV)") }
            }

            override fun onAdFailedToLoad(e: LoadAdError) {
                Log.i(TAG, "ads stage: load failed ${e.code} ${e.message}")
                if (loadFail != null && end.compareAndSet(false, true)) loadFail("${e.code} ${e.message}")
                else finish(false, L.t("ad_noload", e.message))
            }
        })
        }
    }

    /** Interstitial, when the config and the brain allow it and no reward was credited in the last two minutes. */
    fun maybeInter(a: Activity) {
        if (!on(a) || off(a).isNotEmpty()) return
        // 120_000 ms is two minutes after the last credited reward.
        if (busy || System.currentTimeMillis() - lastReward < 120_000) return
        if (!cfg(a).optBoolean("inter_on")) return
        val unit = unit(a, "interstitial")
        Thread {
            val offer = try { Brain.adInter(a, Brain.activeKey(a), "main") } catch (_: Exception) { false }
            if (!offer) return@Thread
            a.runOnUiThread {
                init(a) {
                InterstitialAd.load(a, unit, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        Log.i(TAG, "interstitial shown"); ad.show(a)
                    }
                    override fun onAdFailedToLoad(e: LoadAdError) { Log.i(TAG, "interstitial: ${e.message}") }
                })
                }
            }
        }.start()
    }

    /**
     * App open, when the config allows it, Google answers from here and the brain allows it.
     * Tried at most once a minute.
     */
    fun maybeOpen(a: Activity) {
        if (!on(a) || off(a).isNotEmpty() || busy) return
        if (!cfg(a).optBoolean("app_open_on")) return
        if (System.currentTimeMillis() - openTried < 60_000L) return
        val unit = unit(a, "app_open")
        // Set before routing, so a skipped or failed attempt still blocks another for a minute.
        openTried = System.currentTimeMillis()
        Thread {
            val rt = route(a)
            // App open never brings up a tunnel; it runs only when Google is reachable directly or
            // through the user's VPN.
            if (rt.via != "direct" && rt.via != "vpn") {
                Log.i(TAG, "app open: Google closed from here — skipped")
                return@Thread
            }
            val via = rt.via
            val offer = try { Brain.adInter(a, Brain.activeKey(a), via, "open", rt.note) } catch (_: Exception) { false }
            if (!offer) {
                Log.i(TAG, "app open: the brain said not now ($via)")
                return@Thread
            }
            a.runOnUiThread {
                init(a) {
                AppOpenAd.load(a, unit, AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        // Not over a running stage or a closing screen.
                        if (busy || a.isFinishing) return
                        Log.i(TAG, "app open shown ($via)"); ad.show(a)
                    }
                    override fun onAdFailedToLoad(e: LoadAdError) { Log.i(TAG, "app open: ${e.code} ${e.message}") }
                })
                }
            }
        }.start()
    }
}

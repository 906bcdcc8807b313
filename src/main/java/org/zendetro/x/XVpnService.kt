/*
 * Runs the device VPN for a networking engine reached through Global. onStartCommand picks an
 * action or a mode, a worker thread reuses or fetches a config from Brain, and Global.start then
 * calls back into openTun here to build the tun interface. Once the tunnel is up, noteConfig
 * starts a 30-second timer thread for events, key and epoch checks and periodic refreshes,
 * watchFree polls the free time, and watchReady keeps the notification in step with readiness. An
 * ads stage runs either alone or on top of the user's config through overlayConfig. The UI and
 * tile read the companion fields such as running, starting, status and mode, and stopEngine is the
 * single teardown path for the engine, the network callback and the descriptor.
 */
package org.zendetro.x

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.Process
import android.util.Log

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.Random

import org.zendetro.core.global.Global
import org.zendetro.core.global.OwnerFinder
import org.zendetro.core.global.Platform
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the system as a VpnService and the core as a Platform: once Global.start(cfg, this) is
 * called, the core calls openTun, interfaces and log on this instance.
 */
class XVpnService : VpnService(), Platform {

    /**
     * The tun descriptor set by openTun. stopEngine closes it. An overlay swap closes the old one
     * only after the engine has opened a different one.
     */
    private var pfd: ParcelFileDescriptor? = null
    /**
     * The periodic worker created in noteConfig. stopTimer and freeOut interrupt it.
     */
    private var timer: Thread? = null
    /**
     * watchNetwork sets this and stopEngine unregisters and clears it. cm is never cleared, so the
     * owner lookup and interfaces reuse it after a stop.
     */
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var cm: ConnectivityManager? = null
    /**
     * Version and epoch of the config noteConfig last applied. refreshConfig compares versions to
     * skip an unchanged config, and the timer compares epochs with the server to decide whether to
     * refresh.
     */
    @Volatile private var version = ""
    @Volatile private var epoch = 0L
    /**
     * Time of the last config fetch. refreshConfig returns early within 20 s of it, so any caller
     * that must fetch at once sets it to 0 first.
     */
    @Volatile private var lastFetch = 0L
    // this launch must check the tunnel's exit (game self-test)
    @Volatile private var selfTest = false

    // Tells the engine which app owns a connection (Android 10+ only)
    private val owner = object : OwnerFinder {
        // Asks the platform which uid owns the flow and maps that uid to a package. Our own uid
        // gives this package's name. A negative uid, an unknown uid or any exception gives the
        // empty string.
        override fun connOwner(proto: Int, src: String, srcPort: Int, dst: String, dstPort: Int): String {
            // getConnectionOwnerUid exists only from API 29, so earlier versions always answer
            // empty.
            if (Build.VERSION.SDK_INT < 29) return ""
            return try {
                // Prefers the cm stored by watchNetwork and falls back to a fresh system lookup
                // when it is unset.
                val mgr = cm ?: getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                val uid = mgr.getConnectionOwnerUid(
                    proto,
                    InetSocketAddress(InetAddress.getByName(src), srcPort),
                    InetSocketAddress(InetAddress.getByName(dst), dstPort)
                )
                // A uid shared by several packages reports only the first package the manager
                // returns.
                if (uid < 0) "" else if (uid == Process.myUid()) packageName
                else packageManager.getPackagesForUid(uid)?.firstOrNull() ?: ""
            } catch (_: Exception) { "" }
        }
    }
    /**
     * Every stop path sets this, and only a new start clears it. start and startAds check it after
     * their slow steps, so a stop that arrives during a start wins.
     */
    @Volatile private var stopped = false
    /**
     * The thread made by watchReady. Each new call interrupts the previous one.
     */
    private var readyThread: Thread? = null

    /**
     * Registers the screen-on receiver once for the service's life, and onDestroy unregisters it.
     */
    override fun onCreate() {
        super.onCreate()
        // hand the engine the connection-owner lookup; ignored if the core lacks it
        try { Global.setOwnerFinder(owner) } catch (_: Throwable) {}
        // the screen is on again - reset the quiet counter and leave idle
        screenOn = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                quiet = 0
                try { Global.setIdle(false) } catch (_: Throwable) {}
            }
        }
        // On API 33 and above the overload with receiver flags is used. If registration throws,
        // screenOn is set to null so onDestroy skips unregistering.
        try {
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(screenOn, IntentFilter(Intent.ACTION_SCREEN_ON), RECEIVER_EXPORTED)
            else registerReceiver(screenOn, IntentFilter(Intent.ACTION_SCREEN_ON))
        } catch (_: Exception) { screenOn = null }
    }
    /**
     * Set only in onCreate. A null value means no receiver is registered.
     */
    private var screenOn: BroadcastReceiver? = null
    // traffic of other apps (total minus ours) at the last check
    private var others = -1L
    /**
     * Counts consecutive sleepCheck rounds with the screen off and other apps below the traffic
     * threshold. The screen-on receiver resets it to 0.
     */
    @Volatile private var quiet = 0
    /**
     * The timer calls this every 30 s while the tunnel is running. TrafficStats can return
     * negative totals, and those make alien -1, which keeps quiet at 0.
     */
    private fun sleepCheck() {
        val all = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        val own = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid())
        // Example: a total of 5,000,000 bytes and own traffic of 3,000,000 bytes give alien =
        // 2,000,000.
        val alien = if (all < 0 || own < 0) -1L else all - own
        // less than 48 KB of other apps' traffic since the last check
        val interacting = alien >= 0 && others >= 0 && alien - others < 48_000
        // The baseline is stored even when it is -1, so the round after an unusable reading can
        // never count as quiet.
        others = alien
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Example: others 2,000,000 and alien 2,030,000 is a delta of 30,000, which is under
        // 48,000. With the screen off, quiet goes from 0 to 1, and the next such round makes it 2.
        // A lit screen or a larger delta resets it to 0.
        quiet = if (!pm.isInteractive && interacting) quiet + 1 else 0
        // screen off and little traffic for two checks in a row - the engine goes idle
        try { Global.setIdle(quiet >= 2) } catch (_: Throwable) {}
    }

    /**
     * Handles the intent in a fixed order: overlay stop, full stop, reconnect and refresh (ignored
     * in ads mode), ads over a running tunnel, then a standalone ads start or a normal start. Slow
     * work always runs on a new thread with starting set to true, and a finally block clears
     * starting again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop during the overlay removes only the ads layer. The service and the user's tunnel
        // keep running.
        if (intent?.action == ACTION_STOP && adsOverlay) {
            // the ads stage is over: back to the user's own config
            Log.i(TAG, "ads stage over: the user's tunnel back to its own config")
            starting = true
            Thread {
                try { endOverlay() } finally { starting = false; updateNote() }
            }.start()
            return START_STICKY
        }
        if (intent?.action == ACTION_STOP) {
            stopped = true
            // If a start is still working on its thread, the UI shows off at once.
            if (starting) status = L.t("st_off")
            // keepFree must be read before stopEngine, because stopEngine clears adsStage.
            val keepFree = adsStage || mode == "ads"
            stopTimer()
            stopEngine()
            // the ads stage has no free time to pause
            if (!keepFree) pauseFree()
            stopSelf()
            return START_NOT_STICKY
        }
        // In ads mode, reconnect and refresh are dropped, and START_NOT_STICKY keeps the system
        // from restarting the service for them.
        if (intent?.action == ACTION_RECONNECT && mode == "ads") return START_NOT_STICKY
        if (intent?.action == ACTION_REFRESH && mode == "ads") return START_NOT_STICKY
        if (intent?.action == ACTION_RECONNECT) {
            // Reconnect acts only on a running tunnel with no start under way. Otherwise it is
            // ignored.
            if (!running || starting) return START_STICKY
            starting = true
            status = L.t("st_settings")
            updateNote()
            Thread {
                try {
                    stopEngine()
                    // Reads the active key again, so a key changed in the UI takes effect on
                    // reconnect.
                    start(Brain.activeKey(this))
                } finally { starting = false; updateNote() }
            }.start()
            return START_STICKY
        }
        if (intent?.action == ACTION_REFRESH) {
            // refreshConfig does network I/O, so it runs off the main thread. It has no effect
            // unless the tunnel is running.
            if (running) Thread { refreshConfig() }.start()
            return START_STICKY
        }
        // ads stage on top of a working tunnel: layer the ads exit over the user's config
        if (intent?.getStringExtra(EXTRA_MODE) == "ads" && running && !adsStage && !starting) {
            val via = intent.getStringExtra(EXTRA_VIA) ?: "node"
            // Only the node path picks an exit. An index outside the node list gives null, which
            // falls through to the standalone path below.
            val node = if (via == "node") AdFlow.nodes(this)
                .getOrNull(intent.getIntExtra(EXTRA_EXIT, 0)) else null
            // The overlay is used only with an exit node on API 29 and above.
            if (node != null && Build.VERSION.SDK_INT >= 29) {
                starting = true
                Thread {
                    try { startOverlay(node) } finally { starting = false; updateNote() }
                }.start()
                return START_STICKY
            }
            // no exit node or old Android: take the user's tunnel down and start the ads stage alone
            Log.i(TAG, "ads stage: the user's tunnel steps aside")
            // Once the tunnel is torn down, running is false, so the guard below lets the
            // standalone ads start go ahead.
            stopTimer(); stopEngine()
        }
        // Prevents a second engine start while one is running or starting.
        if (running || starting) {
            Log.i(TAG, "start ignored: already ${if (running) "running" else "starting"}")
            return START_STICKY
        }
        // texts for status and errors
        L.init(this)
        // Only explicit starts run the forced-update and former-VIP checks. A system restart has a
        // null intent and skips both.
        if (intent != null && Updater.blocked(this)) {
            Log.i(TAG, "start refused: forced update")
            // Enters foreground and then drops it at once with the notification removed, before
            // stopping.
            startForegroundSafely()
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            return START_NOT_STICKY
        }
        // former VIP with free closed: refuse the start
        if (intent != null && Brain.isFree(this) && Brain.exvipBlocked(this)) {
            Log.i(TAG, "start refused: former VIP, free closed")
            keyNote = L.t("xv_title")
            startForegroundSafely()
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            return START_NOT_STICKY
        }
        // the ads stage alone; no via in the intent means via node
        if (intent?.getStringExtra(EXTRA_MODE) == "ads") {
            starting = true
            stopped = false
            // mode is set before the worker starts because openTun reads it to let only this app
            // into the tunnel.
            mode = "ads"
            gameNode = ""
            val via = intent.getStringExtra(EXTRA_VIA) ?: "node"
            val exit = intent.getIntExtra(EXTRA_EXIT, 0)
            startForegroundSafely()
            Thread {
                try { startAds(via, exit) } finally {
                    starting = false
                    if (running) updateNote()
                }
            }.start()
            // Not sticky, so the system never brings an ads stage back on its own.
            return START_NOT_STICKY
        }
        starting = true
        stopped = false
        val prefs = Brain.prefs(this)
        // a restart by the system has no intent: take the saved mode and node
        mode = if (intent == null) prefs.getString("svc_mode", "global") ?: "global"
               else intent.getStringExtra(EXTRA_MODE) ?: "global"
        gameNode = if (intent == null) prefs.getString("svc_node", "") ?: ""
               else intent.getStringExtra(EXTRA_NODE) ?: ""
        // Only explicit starts save mode and node, so a system restart reuses the values from the
        // last explicit start.
        if (intent != null)
            prefs.edit().putString("svc_mode", mode).putString("svc_node", gameNode).apply()
        startForegroundSafely()
        // The key is read before the worker thread starts. A reconnect reads it again.
        val key = Brain.activeKey(this)
        Thread {
            try { start(key) } finally {
                starting = false
                // Failures already went through fail, which stops the service, so the notification
                // is updated only after a successful start.
                if (running) updateNote()
            }
        }.start()
        return START_STICKY
    }

    // The config the tunnel last started on, without the ads overlay
    @Volatile private var plainCfg: String? = null

    // Ads stage over a working tunnel: the user's config plus an ads exit for this app only
    private fun startOverlay(node: JSONObject) {
        // Prefers the config the tunnel is running on now and falls back to the cached one for the
        // current mode.
        val base = plainCfg ?: Brain.cachedConfig(this, mode)
        val cfg = try {
            if (base == null) throw Exception("no config")
            overlayConfig(base, node)
        } catch (e: Exception) {
            // If no base config exists or the merge throws, the user's tunnel is taken down and a
            // standalone ads stage starts on the first exit.
            Log.i(TAG, "ads overlay: ${e.message} — the old way")
            stopTimer(); stopEngine()
            mode = "ads"; gameNode = ""
            startAds("node", 0)
            return
        }
        val old = pfd
        try {
            // The engine stops, but the descriptor is kept until the new start, so the old tun
            // closes only after its replacement exists.
            Global.stop()
            // Set before Global.start because openTun reads it to add this app to a game-mode
            // allow list.
            adsOverlay = true
            Global.start(cfg, this)
            // close the old descriptor only if the engine opened a new one
            if (old != null && old != pfd) {
                try { old.close() } catch (_: Exception) {}
            }
            adsStage = true
            running = true
            Log.i(TAG, "ads stage up: overlay, AE-X alone via ${node.optString("addr")}:${node.optInt("port")}, the phone on the user's server")
        } catch (e: Exception) {
            Log.e(TAG, "ads overlay", e)
            // If the overlay fails, both ads flags are cleared, the old tun, the failed start's tun
            // and the network callback are released, and the user's tunnel is rebuilt from a
            // fresh start.
            adsOverlay = false; adsStage = false
            if (old != pfd) try { old?.close() } catch (_: Exception) {}
            stopEngine()
            start(Brain.activeKey(this))
        }
    }

    // The end of ads over the user's tunnel: restart on the user's own config
    private fun endOverlay() {
        // adsOverlay is cleared before the restart, so openTun does not add this app to a game
        // allow list again.
        val cfg = plainCfg ?: Brain.cachedConfig(this, mode)
        adsOverlay = false
        try {
            Global.stop()
            val old = pfd
            // With no config to return to, the catch below runs stopEngine and a full start
            // instead.
            if (cfg == null) throw Exception("no config")
            Global.start(cfg, this)
            if (old != null && old != pfd) { try { old.close() } catch (_: Exception) {} }
            adsStage = false
            running = true
            Log.i(TAG, "ads overlay off: $mode on its own config")
        } catch (e: Exception) {
            Log.e(TAG, "ads overlay off", e)
            adsStage = false
            stopEngine()
            start(Brain.activeKey(this))
        }
    }

    // Inserts the ads outbound and a rule for this app's package into the user's config
    private fun overlayConfig(base: String, node: JSONObject): String {
        // A config may keep the engine part under a "singbox" key. The edits change those nested
        // objects in place, so full.toString() includes them.
        val full = JSONObject(base)
        val cfg = full.optJSONObject("singbox") ?: full
        // Takes the single vless outbound that adsConfig builds and renames its tag, so the
        // package rule below points at it.
        val exit = JSONObject(adsConfig(node)).getJSONArray("outbounds")
            .getJSONObject(0).put("tag", "aex-ads-exit")
        val outs = cfg.optJSONArray("outbounds") ?: JSONArray().also { cfg.put("outbounds", it) }
        outs.put(exit)
        val route = cfg.optJSONObject("route") ?: JSONObject().also { cfg.put("route", it) }
        // A config without rules gives an empty array, and the result then holds only the package
        // rule.
        val userRules = route.optJSONArray("rules") ?: JSONArray()
        // our rule goes right after the leading sniff / hijack-dns rules
        val rules = JSONArray()
        var i = 0
        // Example: the rules [sniff, hijack-dns, A, B] become [sniff, hijack-dns, package rule, A,
        // B]. The package rule goes ahead of all user rules but after sniffing and DNS hijack.
        while (i < userRules.length() && userRules.optJSONObject(i)?.optString("action")
                ?.let { it == "sniff" || it == "hijack-dns" } == true) rules.put(userRules.get(i++))
        rules.put(JSONObject().put("package_name", JSONArray().put(packageName))
            .put("outbound", "aex-ads-exit"))
        while (i < userRules.length()) rules.put(userRules.get(i++))
        route.put("rules", rules)
        return full.toString()
    }

    /**
     * Builds the standalone ads config, checks consent and a pending stop, then starts the engine.
     * Every failure goes through adsFail, so no free time is paused.
     */
    private fun startAds(via: String, exit: Int) {
        status = L.t("ad_stage")
        val cfg = try {
            if (via == "node") {
                // The index counts from 0, and the message shows it counting from 1.
                val node = AdFlow.nodes(this).getOrNull(exit)
                    ?: throw Exception("no ads exit ${exit + 1}")
                adsConfig(node)
            } else Brain.singbox(this, Brain.activeKey(this), "global")
        } catch (e: Exception) {
            adsFail(L.t("ad_err", e.message ?: ""))
            return
        }
        // A non-null result from prepare means the user has not granted VPN consent yet, and the
        // UI reacts to needConsent.
        val need = VpnService.prepare(this)
        if (need != null) {
            needConsent = true
            adsFail(L.t("need_consent"))
            return
        }
        // A stop received while the config was being built cancels the start without an error.
        if (stopped) return
        try {
            watchNetwork()
            Global.setDataDir(filesDir.absolutePath)
            Global.setNode("")
            Global.start(cfg, this)
            adsStage = true
            running = true
            since = System.currentTimeMillis()
            status = L.t("ad_stage")
            updateNote()
            Log.i(TAG, "ads stage up via $via (AE-X alone)")
        } catch (e: Exception) {
            Log.e(TAG, "ads start", e)
            adsFail(L.t("err", e.message ?: ""))
        }
    }

    // Failure of the ads stage: no free time is paused here
    private fun adsFail(msg: String) {
        // Unlike fail, this never calls pauseFree.
        status = msg
        stopEngine()
        stopSelf()
    }

    // A standalone config for the ads exit: a vless outbound, everything routed through it
    private fun adsConfig(node: JSONObject): String {
        // addr, port and uuid are read with getters that throw when they are missing. The callers
        // catch this: startAds fails the stage, and startOverlay falls back to a standalone stage.
        val vless = JSONObject()
            .put("type", "vless").put("tag", "ads")
            .put("server", node.getString("addr"))
            .put("server_port", node.getInt("port"))
            .put("uuid", node.getString("uuid"))
        // A proto of "none" gives plain vless without TLS. Any other value adds reality TLS, which
        // needs pbk and falls back to a fixed server name when sni is empty. A flow of "none"
        // leaves out the vision flow.
        if (node.optString("proto") != "none") {
            val sni = node.optString("sni").ifEmpty { "apple.com" }
            vless.put("tls", JSONObject().put("enabled", true).put("server_name", sni)
                .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                .put("reality", JSONObject().put("enabled", true)
                    .put("public_key", node.getString("pbk"))
                    .put("short_id", node.optString("sid"))))
            if (node.optString("flow") != "none") vless.put("flow", "xtls-rprx-vision")
        }
        // Queries go to the remote server through the ads outbound. The UDP server is the default
        // domain resolver set in route below, which resolves the server's own name outside the
        // tunnel.
        val dns = JSONObject()
            .put("servers", JSONArray()
                // remote DNS over HTTPS through the ads exit
                .put(JSONObject().put("type", "https").put("tag", "remote")
                    .put("server", "1.1.1.1").put("detour", "ads"))
                .put(JSONObject().put("type", "udp").put("tag", "local").put("server", "8.8.8.8")))
            .put("final", "remote").put("strategy", "ipv4_only")
        val tun = JSONObject()
            .put("type", "tun").put("tag", "in")
            .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
            .put("mtu", 9000).put("auto_route", true).put("strict_route", true)
            .put("stack", "gvisor")
        // Private addresses go direct, and route.final sends everything else through the vless
        // outbound.
        val rules = JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
            // private addresses go direct
            .put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))
        val cfg = JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put("dns", dns)
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", JSONArray().put(vless)
                .put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject().put("rules", rules).put("final", "ads")
                .put("auto_detect_interface", true)
                .put("default_domain_resolver", "local"))
        return cfg.toString()
    }

    // Swiped away from recents during the ads stage: abort the stage and stop the tunnel
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Only an ads stage reacts to being swiped away. A normal tunnel keeps running.
        if (adsStage || mode == "ads") {
            Log.i(TAG, "ads stage: app removed, tunnel off")
            AdFlow.abort(this, "task removed")
            stopEngine()
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    // Node for the engine: the game node in game mode, else the saved global node
    private fun nodePick(): String =
        if (mode == "game") gameNode
        else if (Brain.freeView(this)) "" else
        Brain.prefs(this).getString("global_node", "") ?: ""

    /**
     * Reuses a recent cached config or fetches one, checks the free time, consent and stop state,
     * then starts the engine and the follow-up work. retry=false comes from goFree and forces a
     * fetch, and it stops a second switch to free.
     */
    private fun start(key: String, retry: Boolean = true) {
        status = L.t("st_settings")
        val prefs = Brain.prefs(this)
        val savedKey = if (mode == "game") "last_config_game" else "last_config"
        // Before the hasSaved check this is only a candidate. The branch below may replace it.
        var cfg = Brain.cachedConfig(this, mode)
        // a cached config under 12 h old for the same key starts the tunnel at once,
        // a fresh one is fetched afterwards
        val hasSaved = retry && cfg != null &&
            prefs.getString("${savedKey}_key", "") == key &&
            System.currentTimeMillis() - prefs.getLong("${savedKey}_at", 0) < 43_200_000L
        // free global mode: the server's free time decides whether the tunnel may run
        val toll = Brain.isFree(this) && mode != "game"
        if (toll) {
            // Brain.freeRun's value is compared with the current time in seconds. If it is not
            // later than now, the tunnel stops with a note asking for an ad. A former-VIP error
            // also stops it, and any other error is only logged.
            val freeCheck = Runnable {
                try {
                    if (Brain.freeRun(this) <= System.currentTimeMillis() / 1000) {
                        keyNote = L.t("free_need_ad")
                        stopEngine(); pauseFree(); stopSelf(); return@Runnable
                    }
                } catch (e: Exception) {
                    Log.i(TAG, "free run: ${e.message}")
                    if (Brain.exvipErr(this, e)) {
                        keyNote = L.t("xv_title")
                        stopEngine(); pauseFree(); stopSelf()
                    }
                } }
            // with a saved config the check runs in the background
            if (hasSaved) Thread(freeCheck).start() else freeCheck.run()
        }
        if (!hasSaved) {
            try {
                cfg = Brain.singbox(this, key, mode)
            }
            catch (e: Brain.BrainError) {
                // the key is gone: switch to free
                if (retry && Brain.keyGone(e)) { goFree(); return }
                fail(e.message ?: "?"); return
            } catch (e: Exception) {
                // brain unreachable: fall back to the cached config
                cfg = Brain.cachedConfig(this, mode)
                if (cfg == null) { fail(L.t("no_brain", e.message ?: "")); return }
            }
        }
        // cfg is non-null here: hasSaved required it, the fetch returned it, or the cache fallback
        // checked it.
        val toStart = cfg!!
        val need = VpnService.prepare(this)
        if (need != null) {
            needConsent = true
            fail(L.t("need_consent"))
            return
        }
        // A stop arrived during the fetch. The tunnel was never started, so only the free time is
        // paused.
        if (stopped) {
            Log.i(TAG, "start dropped: stopped while fetching")
            status = L.t("st_off")
            if (toll) pauseFree()
            return
        }
        try {
            // The network watch starts before the engine, so the engine already has the default
            // interface when it comes up.
            watchNetwork()
            Global.setDataDir(filesDir.absolutePath)
            Global.setNode(nodePick())
            // global auto-pick from a saved config: the loads arrive in the background
            if (hasSaved && mode == "global" && nodePick().isEmpty()) {
                Global.expectLoads()
                Thread {
                    try { Global.setLoads(Brain.loads(this)) }
                    catch (e: Exception) { Log.i(TAG, "loads: ${e.message}") }
                }.start()
            }
            Global.start(toStart, this)
            // Kept so startOverlay and endOverlay can rebuild from the config the tunnel runs on.
            plainCfg = toStart
            // a stop may have arrived while the engine was starting
            if (stopped) {
                Log.i(TAG, "start undone: stopped meanwhile")
                stopEngine()
                status = L.t("st_off")
                if (toll) pauseFree()
                return
            }
            running = true
            since = System.currentTimeMillis()
            status = L.t("st_on")
            noteConfig(toStart)
            updateNote()
            watchReady()
            Log.i(TAG, "$mode up${if (hasSaved) " (saved config, refreshing)" else ""}")
            // started on a saved config - fetch a fresh one in the background
            if (hasSaved) Thread {
                // noteConfig has just set lastFetch, so it is reset to 0. Otherwise the 20 s guard
                // in refreshConfig would skip this fetch.
                try { Thread.sleep(1500); lastFetch = 0; refreshConfig() } catch (_: Exception) {}
            }.start()
            // game self-test: check the tunnel's exit address
            if (selfTest) probeExit()
        } catch (e: Exception) {
            Log.e(TAG, "start", e)
            fail(L.t("err", e.message ?: ""))
        }
    }

    /**
     * Records the applied config and restarts both the timer and the free watchdog. Every
     * successful start or hot update calls it.
     */
    private fun noteConfig(cfg: String) {
        val json = try { JSONObject(cfg) } catch (_: Exception) { null }
        version = json?.optString("version").orEmpty()
        epoch = json?.optLong("epoch", 0L) ?: 0L
        lastFetch = System.currentTimeMillis()
        // Example: an update_hours of 0 becomes 1, an update_hours of 100 becomes 72, and 6 gives
        // a periodMs of 21,600,000.
        val hours = (json?.optInt("update_hours", 1) ?: 1).coerceIn(1, 72)
        val periodMs = hours * 3_600_000L
        // stopTimer also stops freeWatch, and watchFree starts it again right after.
        stopTimer()
        watchFree()
        // Wakes every 30 s: events, news, reminders, then the key and epoch checks
        // at random 8-12 minute intervals (sooner while the engine is searching),
        // and a full refresh every update_hours
        val timer = Thread {
            try {
                // keyIn is a deadline measured in elapsed time, not a length of time.
                var keyIn = randomInterval()
                var elapsed = 0L
                var lastCheck = 0L
                while (!Thread.currentThread().isInterrupted) {
                    Thread.sleep(30_000); elapsed += 30_000
                    // elapsed keeps growing while the tunnel is down, so due checks run as soon as
                    // running is true again.
                    if (!running) continue
                    sleepCheck()
                    // Engine events go to Brain on a separate thread, so a slow upload cannot
                    // delay this loop.
                    val ev = try { Global.takeEvents() } catch (_: Exception) { "" }
                    if (ev.isNotEmpty())
                        Thread { try { Brain.event(this, ev) } catch (_: Exception) {} }.start()
                    // news every 3 minutes
                    if (elapsed % 180_000 == 0L)
                        try { News.notifyNew(this, News.fetch(this)) } catch (_: Exception) {}
                    Remind.check(this)
                    val status = try { Global.status() } catch (_: Exception) { null }
                    // searching is true when the status text lacks the fixed marker the engine
                    // uses once it works. A failed status call counts as not searching.
                    val searching = status != null && !status.contains("работает")
                    val now = System.currentTimeMillis()
                    // Example: a status containing "entry":3 gives entry = 3. A missing field
                    // gives null and skips the early epoch check.
                    val entry = Regex("\"entry\":(\\d+)").find(status ?: "")
                        ?.groupValues?.get(1)?.toIntOrNull()
                    var reset = false
                    // not on the first entry: check whether the server config changed
                    if (entry != null && entry > 1 && !searching && elapsed < keyIn && now - lastCheck > 60_000) {
                        val serverEpoch = try { Brain.epoch(this) } catch (_: Exception) { 0L }
                        // The check compares only when both epochs are known. A failed call gives
                        // 0 and never causes a refresh.
                        if (serverEpoch > 0 && epoch > 0 && serverEpoch != epoch) {
                            lastFetch = 0; refreshConfig(); keyIn = randomInterval(); reset = true
                        } else lastCheck = now
                    }
                    // Server checks run when the key deadline is due, or during a search at most
                    // once every 60 s.
                    if (!reset && (elapsed >= keyIn || searching && now - lastCheck > 60_000)) {
                        // Only a due deadline moves it. Example: at an elapsed of 600,000 the next
                        // keyIn lands between 1,080,000 and 1,319,999.
                        if (elapsed >= keyIn) keyIn = randomInterval() + elapsed
                        // the key check: a gone key refreshes the config (and so goes free)
                        if (!Brain.isFree(this)) {
                            var keyLost = false
                            try {
                                Brain.sub(this, Brain.activeKey(this))
                            } catch (e: Exception) { keyLost = Brain.keyGone(e) }
                            if (keyLost) {
                                lastFetch = 0; refreshConfig(); keyIn = randomInterval(); reset = true
                            }
                        }
                        if (!reset) {
                            val serverEpoch = try { Brain.epoch(this) } catch (_: Exception) { 0L }
                            if (serverEpoch > 0 && epoch > 0 && serverEpoch != epoch) {
                                lastFetch = 0; refreshConfig(); keyIn = randomInterval()
                                // elapsed restarts at 0 after this refresh, so the periodic
                                // refresh below counts from here.
                                elapsed = 0; lastCheck = now
                                continue
                            }
                            lastCheck = now
                        }
                    }
                    // keyIn was drawn again from 0 in the branch that set reset, which matches
                    // elapsed starting over.
                    if (reset) {
                        lastCheck = now; elapsed = 0
                        continue
                    }
                    // This refresh does not clear lastFetch, so a fetch within the last 20 s makes
                    // it a no-op, and elapsed still restarts.
                    if (elapsed >= periodMs) {
                        refreshConfig()
                        keyIn = randomInterval(); elapsed = 0
                    }
                }
            } catch (_: InterruptedException) {}
        }
        // Daemon, so this thread never keeps the process alive.
        timer.isDaemon = true
        timer.start()
        this.timer = timer
    }

    // random interval from 8 to 12 minutes
    private fun randomInterval(): Long = 480_000L + Random().nextInt(240_000)

    // the key is gone: switch to free global mode, save it and start on the free key
    private fun goFree() {
        // The key note is shown only when dropKey reports that it dropped a key.
        if (Brain.dropKey(this)) keyNote = L.t("key_gone")
        mode = "global"; gameNode = ""
        // Saved, so a system restart later comes back in free global mode.
        Brain.prefs(this).edit()
            .putString("svc_mode", "global").putString("svc_node", "").apply()
        val key: String
        try { key = Brain.free(this) }
        catch (e: Exception) { fail("Free: ${e.message}"); return }
        // retry=false forces a fresh fetch and stops a second switch to free.
        start(key, retry = false)
    }

    /**
     * Stops both the periodic timer and the free watchdog. The ready watcher ends by itself once
     * running is false.
     */
    private fun stopTimer() {
        timer?.interrupt(); timer = null
        freeWatch?.interrupt(); freeWatch = null
    }

    // Free time watchdog: every 5 s checks the local free time, and when it runs out
    // asks the server; no ads lap running and no hold - the tunnel goes off
    private var freeWatch: Thread? = null

    /**
     * Polls every 5 s. It acts only for a running free global tunnel whose free time is running
     * and with no start, stop or ads stage. A confirmed end calls freeOut and ends the thread.
     */
    private fun watchFree() {
        freeWatch?.interrupt()
        val t = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    Thread.sleep(5_000L)
                    if (!running || starting || stopped || adsStage) continue
                    if (mode != "global" || !Brain.isFree(this)) continue
                    if (!Brain.prefs(this).getBoolean("free_running", false)) continue
                    // the server is asked only once the local free time is over
                    if (Brain.freeLeft(this) > 0 || AdFlow.busy || System.currentTimeMillis() < adHold) continue
                    val now = try { Brain.freeRun(this) }
                              catch (e: Exception) { Log.i(TAG, "free end check: ${e.message}"); 0L }
                    if (now > System.currentTimeMillis() / 1000) continue
                    // check again right before dropping the tunnel
                    if (AdFlow.busy || System.currentTimeMillis() < adHold) continue
                    if (!running || starting || stopped || adsStage) continue
                    Log.i(TAG, "free time over: the tunnel goes off")
                    freeOut(); return@Thread
                }
            } catch (_: InterruptedException) {}
        }
        t.isDaemon = true; t.start(); freeWatch = t
    }

    // free time is over (confirmed by the server): the tunnel goes off
    private fun freeOut() {
        // stopped is set first, so a start still in flight undoes itself. freeOut runs on the
        // watchdog thread, which ends with its return, so only the timer is interrupted.
        stopped = true
        status = L.t("free_none")
        timer?.interrupt(); timer = null
        stopEngine()
        pauseFree()
        Remind.out(this)
        stopSelf()
    }

    // Fetches the config again; a new version is applied on the fly or by restarting the tunnel
    @Synchronized
    private fun refreshConfig() {
        // Synchronized, because the timer, the refresh action and the post-start thread can all
        // call it. It returns during a start or while the tunnel is down.
        if (starting || !running) return
        // at most one fetch per 20 s
        if (System.currentTimeMillis() - lastFetch < 20_000L) return
        // Set before the fetch, so a failed fetch also holds off the next one for 20 s.
        lastFetch = System.currentTimeMillis()
        val cfg = try { Brain.singbox(this, Brain.activeKey(this), mode) }
                  catch (e: Exception) {
                      Log.i(TAG, "refresh: ${e.message}")
                      // the key is gone: switch to free
                      if (Brain.keyGone(e)) { stopEngine(); starting = true
                          try { goFree() } finally { starting = false } }
                      return
                  }
        // the same version - nothing to change
        val json = try { JSONObject(cfg) } catch (_: Exception) { null }
        val v = json?.optString("version").orEmpty()
        // With an empty or unchanged version only the epoch is updated. The timer's epoch check
        // then matches and does not trigger again.
        if (v.isEmpty() || v == version) { epoch = json?.optLong("epoch", epoch) ?: epoch
            Log.i(TAG, "refresh: same config"); return }
        // try applying the new plan without restarting the engine
        val hot = try { Global.updatePlan(cfg) } catch (_: Exception) { false }
        if (hot) { Log.i(TAG, "refresh: new plan $version -> $v on the fly"); noteConfig(cfg); return }
        Log.i(TAG, "refresh: new config $version -> $v, restarting the tunnel")
        status = L.t("st_update")
        // A full restart follows the same order as start: network watch, data dir, node, then
        // Global.start.
        stopEngine()
        try {
            watchNetwork()
            Global.setDataDir(filesDir.absolutePath)
            Global.setNode(nodePick())
            Global.setSticky(true)
            Global.start(cfg, this)
            running = true
            status = L.t("st_on")
            noteConfig(cfg)
            updateNote()
            watchReady()
        } catch (e: Exception) {
            Log.e(TAG, "refresh start", e)
            fail(L.t("err", e.message ?: ""))
        }
    }

    // Updates the notification when readiness changes and logs the first time it is ready
    private fun watchReady() {
        // Interrupts any earlier watcher so only one loop updates the notification.
        readyThread?.interrupt()
        val t = Thread {
            val started = System.currentTimeMillis()
            var notified = false
            var logged = false
            try {
                // The loop ends by itself once running becomes false.
                while (running && !Thread.currentThread().isInterrupted) {
                    val now = ready()
                    // The notification changes only on a change of readiness, not on every poll.
                    if (now != notified) { updateNote(); notified = now }
                    if (now && !logged) {
                        var j: JSONObject? = null
                        try { j = JSONObject(Global.status()) } catch (_: Throwable) {}
                        val ms = j?.optInt("ready_ms")
                        val way = j?.optString("way")
                        Log.i(TAG, "ready in " + (System.currentTimeMillis() - started) + " ms (engine " + ms + " ms) · " + way)
                        logged = true
                    }
                    // every half second for the first minute, then every 2 seconds
                    Thread.sleep(if (System.currentTimeMillis() - started < 60_000) 500 else 2_000)
                }
            } catch (_: InterruptedException) {}
        }.also { it.isDaemon = true; it.start() }
        readyThread = t
    }

    /**
     * Stops the service with msg as the status. It pauses free time except in ads mode.
     */
    private fun fail(msg: String) {
        status = msg
        stopEngine()
        // the ads stage has no free time to pause
        if (mode != "ads") pauseFree()
        stopSelf()
    }

    // Reports a pause of the free time to the server (free mode only)
    private fun pauseFree() {
        // Paid keys have no free time and return here.
        if (!Brain.isFree(this)) return

        // The application context is captured because the thread can outlive this stopping
        // service.
        val app = applicationContext
        Thread { try { Brain.freePause(app) } catch (e: Exception) { Log.i(TAG, "free pause: ${e.message}") } }.start()
    }

    /**
     * Each call registers a new callback. stopEngine unregisters it, and every start path except
     * the overlay swaps runs stopEngine first.
     */
    private fun watchNetwork() {
        val mgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        cm = mgr
        // push the current interface at once
        refresh(mgr)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { refresh(mgr) }
            override fun onLost(network: Network) { refresh(mgr) }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { refresh(mgr) }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) { refresh(mgr) }
        }
        // Non-VPN networks with internet only, so the tunnel this service creates never triggers a
        // refresh.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        mgr.registerNetworkCallback(req, cb)
        netCb = cb
    }

    // The underlying network (not a VPN) with internet: validated networks first,
    // then Wi-Fi or Ethernet over the rest
    private fun underlying(mgr: ConnectivityManager): LinkProperties? {
        // Scoring: validated adds 2 and Wi-Fi or Ethernet adds 1. Example: validated cellular
        // scores 2, unvalidated Wi-Fi scores 1 and validated Wi-Fi scores 3. On a tie the first
        // network found wins because the comparison is strict.
        var def: Network? = null; var defScore = -1
        for (net in mgr.allNetworks) {
            val caps = mgr.getNetworkCapabilities(net) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            var score = 0
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) score += 2
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) score += 1
            if (score > defScore) { defScore = score; def = net }
        }
        return def?.let { mgr.getLinkProperties(it) }
    }

    /**
     * With no usable network the engine gets an empty name and index -1.
     */
    private fun refresh(mgr: ConnectivityManager) {
        val lp = underlying(mgr)
        if (lp?.interfaceName == null) Global.updateDefaultInterface("", -1) else push(lp)
    }

    private fun push(lp: LinkProperties?) {
        val name = lp?.interfaceName ?: return
        // Index 0 stands in when the interface cannot be found by name.
        val idx = try { NetworkInterface.getByName(name)?.index ?: 0 } catch (_: Exception) { 0 }
        Global.updateDefaultInterface(name, idx)
    }

    // --- Platform (interface from core) ---

    @Throws(Exception::class)
    override fun openTun(
        mtu: Int, addr4: String, addr6: String,
        routes4: String, routes6: String, dns: String
    ): Int {
        // The core calls this during Global.start. An MTU outside 1280..9000 becomes 9000.
        // Example: 1500 stays 1500, and 500 becomes 9000.
        val b = Builder().setSession("AE-X").setMtu(if (mtu in 1280..9000) mtu else 9000)
        addAddr(b, addr4); addAddr(b, addr6)
        // empty routes mean a full tunnel (0/0, ::/0)
        if (routes4.isBlank()) b.addRoute("0.0.0.0", 0) else addRoutes(b, routes4)
        if (addr6.isNotEmpty()) {
            if (routes6.isBlank()) b.addRoute("::", 0) else addRoutes(b, routes6)
        }
        if (dns.isNotEmpty()) b.addDnsServer(dns)
        // Reset on every open, so only the game branch below can turn the exit probe on.
        selfTest = false
        if (mode == "game") {
            // only the installed game packages go into the tunnel
            val apps = GameVpnService.gamePackages(this)
            var matched = 0
            val attached = ArrayList<String>()
            for (pkg in apps) {
                try {
                    // getPackageInfo throws for a package that is not installed, and that package
                    // is skipped.
                    packageManager.getPackageInfo(pkg, 0)   // the game is not installed -> exception
                    b.addAllowedApplication(pkg); matched++; attached += pkg
                } catch (_: Exception) {}
            }
            // Published for the UI as a comma-separated list of the games added.
            tunApps = attached.joinToString(",")
            // no game installed: on x86 (emulator) tunnel this app and run the self-test, else refuse
            if (matched == 0) {
                // Only the first listed ABI is checked.
                val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
                if (abi.startsWith("x86")) { b.addAllowedApplication(packageName); selfTest = true }
                else throw Exception(L.t("no_pubg"))
            }
        }
        // ads stage alone: only this app goes through the tunnel
        if (mode == "ads") b.addAllowedApplication(packageName)
        // ads stage over a game tunnel: this app joins the games
        if (adsOverlay && mode == "game") try { b.addAllowedApplication(packageName) } catch (_: Exception) {}
        if (Build.VERSION.SDK_INT >= 29) b.setMetered(false)
        val tun = b.establish()
        // establish returns null without VPN consent, and Global.start then fails with the consent
        // message.
        if (tun == null) {
            needConsent = true
            throw Exception(L.t("need_consent"))
        }
        pfd = tun
        // Hands the core the raw descriptor number. pfd keeps ownership, and stopEngine closes it.
        return tun.fd
    }

    private fun addAddr(b: Builder, cidr: String) {
        if (cidr.isEmpty()) return
        val p = cidr.split("/")
        b.addAddress(p[0], p[1].toInt())
    }

    private fun addRoutes(b: Builder, list: String) {
        for (r in list.split(",")) {
            if (r.isBlank()) continue
            val p = r.split("/")
            b.addRoute(p[0], p[1].toInt())
        }
    }

    override fun interfaces(): String {
        // the non-VPN interfaces with their addresses, as JSON for the core
        val mgr = cm ?: getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val arr = JSONArray()
        for (net in mgr.allNetworks) {
            val lp = mgr.getLinkProperties(net) ?: continue
            val caps = mgr.getNetworkCapabilities(net) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val name = lp.interfaceName ?: continue
            val iface = try { NetworkInterface.getByName(name) } catch (_: Exception) { null }
            val addrs = JSONArray()
            // Drops any scope suffix after '%'. Example: an address "fe80::1%wlan0" with prefix 64
            // becomes "fe80::1/64".
            for (la in lp.linkAddresses) addrs.put("${la.address.hostAddress?.substringBefore('%')}/${la.prefixLength}")
            // Type codes: 0 for Wi-Fi, 1 for cellular, 2 for Ethernet and 3 for anything else.
            // Wi-Fi wins when a network has several transports.
            val type = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }
            // If the interface cannot be found by name, the index is 0 and the MTU is 1500.
            arr.put(JSONObject()
                .put("index", iface?.index ?: 0)
                .put("mtu", iface?.mtu ?: 1500)
                .put("name", name)
                .put("addresses", addrs)
                .put("type", type)
                .put("metered", !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)))
        }
        return arr.toString()
    }

    /**
     * Waits 1.5 s, then fetches the plain-text address from a public service through the tunnel.
     * testExit gets the address or an error text.
     */
    private fun probeExit() {
        Thread {
            try {
                Thread.sleep(1500)
                // ask a public service which address the tunnel exits from
                val c = URL("https://api.ipify.org").openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 8000
                val ip = try { c.inputStream.bufferedReader().use { it.readText() }.trim() } finally { c.disconnect() }
                Log.i(TAG, "game self-test: exit $ip")
                testExit = ip
            } catch (e: Exception) {
                Log.i(TAG, "game self-test: ${e.message}")
                testExit = "ошибка: ${e.message}"
            }
        }.start()
    }

    override fun log(level: Int, msg: String) {
        // Core levels 2 and below are logged as errors, and everything else as info.
        val p = if (level <= 2) Log.ERROR else Log.INFO
        Log.println(p, TAG, msg)
        lastLog = msg
        // When diagnostics are on, each line is time-stamped, stripped of ANSI color codes and
        // kept in the diag buffer, which holds the newest 1500 lines.
        if (diagOn) synchronized(diag) {
            val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            diag.addLast("$ts ${ansi.replace(msg, "")}")
            while (diag.size > 1500) diag.removeFirst()
        }
    }

    /**
     * The shared teardown: stops the engine, unregisters the network callback, closes the
     * descriptor, clears running and adsStage, and refreshes the tile. adsOverlay is left as it
     * is.
     */
    private fun stopEngine() {
        try { Global.stop() } catch (_: Exception) {}
        netCb?.let { try { cm?.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        netCb = null
        try { pfd?.close() } catch (_: Exception) {}
        pfd = null
        running = false
        adsStage = false
        AexTile.update(this)
    }

    /**
     * The system or another VPN took the tunnel, so the service stops fully.
     */
    override fun onRevoke() {
        stopped = true
        val keepFree = adsStage || mode == "ads"
        stopEngine(); stopTimer()
        // the ads stage is aborted; otherwise the free time is paused
        if (keepFree) AdFlow.abort(this, "revoked") else pauseFree()
        status = L.t("st_revoked")
        stopSelf()
    }

    /**
     * The status changes to off only if it still shows on, so an error message stays visible after
     * the stop.
     */
    override fun onDestroy() {
        stopped = true
        screenOn?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        screenOn = null
        stopTimer()
        stopEngine()
        if (status == L.t("st_on")) status = L.t("st_off")
        super.onDestroy()
    }

    // --- notification ---

    private fun startForegroundSafely() {
        // A channel is required from API 26. Creating one that already exists again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHAN, "VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Notification id 1 is shared with updateNote, so updates replace this one.
        startForeground(1, note())
    }

    // Notification: status, mode and node, with stop and reconnect buttons
    private fun note(): Notification {
        // Request codes 0, 1 and 2 keep the three pending intents separate.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, XVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val rec = PendingIntent.getService(
            this, 2, Intent(this, XVpnService::class.java).setAction(ACTION_RECONNECT),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The node name is shown only when the tunnel is running and the engine reports ready.
        val ok = running && ready()
        // Game mode shows the chosen game node, the free view shows auto, and otherwise the node
        // the engine reports is shown.
        val sub = when {
            mode == "game" -> L.t("game") +
                if (gameNode.isNotEmpty()) " · " + Names.of(this, gameNode) else ""
            Brain.freeView(this) -> L.t("global") + " · " + L.t("auto_short")
            else -> L.t("global") +
                if (ok) (try { JSONObject(Global.status()).optString("node").takeIf { it.isNotEmpty() }
                        ?.let { " · " + Names.of(this, it) } } catch (_: Throwable) { null } ?: "") else ""
        }
        // The ads title wins over the on and waiting titles.
        val title = if (adsStage || mode == "ads") L.t("ad_stage")
                    else if (ok) L.t("st_on") else L.t("n_wait")
        val b = NotificationCompat.Builder(this, CHAN)
            .setSmallIcon(R.drawable.ic_stat_ae)
            .setColor(0xFF6A3FE6.toInt())
            .setContentTitle(title)
            .setContentText("AE-X · $sub")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // a running timer since the tunnel went up
            .setShowWhen(running && since > 0).setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, L.t("n_stop"), stop)
        // Reconnect is hidden during the ads stage, and onStartCommand would ignore it in ads mode
        // anyway.
        if (running && !adsStage) b.addAction(0, L.t("n_re"), rec)
        // Shows a running timer counted from since.
        if (running && since > 0) b.setWhen(since).setUsesChronometer(true)
        return b.build()
    }

    /**
     * Failures are ignored, and the tile is updated either way.
     */
    private fun updateNote() {
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(1, note())
        } catch (_: Exception) {}
        AexTile.update(this)
    }

    /**
     * Shared with the UI and the tile across service instances. Every mutable field is volatile
     * because worker threads write it.
     */
    companion object {
        @Volatile var running = false
        @Volatile var since = 0L           // when the tunnel went up (notification timer)
        @Volatile var tunApps = ""         // packages given to addAllowedApplication
        @Volatile var lastLog = ""         // last line of the engine log
        // the ads stage is running
        @Volatile var adsStage = false
        // the ads stage runs layered over the user's tunnel
        @Volatile var adsOverlay = false
        // until this time the free watchdog does not drop the tunnel
        @Volatile var adHold = 0L
        // true when running and the engine reports ready (ready if it cannot tell)
        fun ready(): Boolean {
            // A core that cannot report readiness counts as ready.
            if (!running) return false
            return runCatching { Global.ready() }.getOrDefault(true)
        }

        // a status line: still searching, or no way through
        fun searchText(): String {
            // The result depends only on whether the engine status contains either of two fixed
            // marker texts.
            val st = runCatching { Global.status() }.getOrDefault("")
            return if ("нет связи" in st || "не отвечает" in st)
                L.t("st_noway") else L.t("st_search")
        }
        @Volatile var status = ""          // connection status line for UI
        @Volatile var starting = false     // a start is under way (guards onStartCommand)
        @Volatile var needConsent = false  // VpnService.prepare != null -> UI shows the consent dialog
        @Volatile var keyNote = ""         // a note about the key for the UI
        @Volatile var testExit = ""        // exit address found by the game self-test
        @Volatile var mode = "global"
        @Volatile var gameNode = ""
        const val ACTION_STOP = "org.zendetro.x.STOP"
        const val ACTION_RECONNECT = "org.zendetro.x.RECONNECT"
        const val ACTION_REFRESH = "org.zendetro.x.REFRESH"
        const val EXTRA_MODE = "mode"
        const val EXTRA_NODE = "node"
        const val EXTRA_VIA = "via"
        const val EXTRA_EXIT = "ads_exit"
        const val TAG = "AexX"
        const val CHAN = "aexx"
        const val KEY_CHECK_MS = 600_000L
        /**
         * log appends under synchronized(diag), so a reader must lock diag too.
         */
        val diag = ArrayDeque<String>()
        @Volatile var diagOn = false
        /**
         * Matches ANSI color sequences: ESC, "[", digits or semicolons, then "m".
         */
        private val ansi = Regex("\u001B\\[[0-9;]*m")
    }
}

/*
 * Runs a per-app VPN that sends only the chosen game apps through a Mobilecore tunnel.
 * onStartCommand either handles the stop action or goes foreground and runs start on a worker
 * thread. start configures the lanes, builds an interface limited to installed game packages and
 * establishes it. It then hands the descriptor to a Tunnel, with this service as the Protector.
 * The companion's volatile running, starting, status and node fields are shared state that other
 * components can read. Every failure goes through fail, and fail, onRevoke and onDestroy all
 * release the engine through stopEngine.
 */
package org.zendetro.x

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import org.zendetro.core.mobilecore.Mobilecore
import org.zendetro.core.mobilecore.Protector
import org.zendetro.core.mobilecore.Tunnel
import org.json.JSONObject

/**
 * As the Protector, this service lets the tunnel core keep its own outbound sockets off the VPN by
 * way of protect(fd).
 */
class GameVpnService : VpnService(), Protector {
    companion object {
        const val ACTION_STOP = "org.zendetro.x.GAME_STOP"
        const val EXTRA_SPEC = "spec"
        const val EXTRA_LANES = "lanes"
        const val EXTRA_NODE = "node"
        const val TAG = "AexXGame"

        /**
         * running becomes true only after the tunnel has started and no stop arrived meanwhile,
         * and only stopEngine clears it. starting covers the time from onStartCommand to the end
         * of the worker thread.
         */
        @Volatile var running = false
        @Volatile var starting = false
        /**
         * Holds the last user-facing state or error text, which fail and onRevoke set and
         * onDestroy keeps.
         */
        @Volatile var status = ""
        @Volatile var node = ""

        val PUBG_PACKAGES = listOf(
            "com.tencent.ig",
            "com.pubg.imobile",
            "com.pubg.krmobile",
            "com.rekoo.pubgm",
            "com.vng.pubgmobile",
            "com.tencent.tmgp.pubgmhd",
        )

        // Пакеты, выбранные в главном списке; без выбора — PUBG по умолчанию.
        fun gamePackages(ctx: Context): List<String> {
            // Reads the "games" array from the stored "ui" JSON. A missing pkg gives "", and blank
            // entries are skipped. Malformed JSON is swallowed and falls back to the default list.
            val out = mutableListOf<String>()
            try {
                val arr = JSONObject(Brain.prefs(ctx).getString("ui", "{}") ?: "{}")
                    .optJSONArray("games")
                if (arr != null) for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.optString("pkg")
                        ?.let { if (it.isNotBlank()) out += it.trim() }
                }
            } catch (_: Exception) {}
            // Duplicates are removed only from the stored list. For example, entries " a " and "a"
            // both trim to "a" and give ["a"].
            return if (out.isEmpty()) PUBG_PACKAGES else out.distinct()
        }
    }

    /**
     * Both pfd and tunnel are set inside start on the worker thread, and stopEngine releases them.
     */
    private var pfd: ParcelFileDescriptor? = null
    private var tunnel: Tunnel? = null
    /**
     * Set by the stop action and reset by each new start; start checks it once the tunnel is up.
     */
    @Volatile private var stopped = false

    // egress-protect: сокеты ядра наружу не заворачиваем в туннель (иначе петля)
    @Suppress("OVERRIDE_DEPRECATION")
    override fun protect(fd: Long): Boolean = protect(fd.toInt())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // stopped is set before teardown, so a start thread still running sees it and undoes its
        // own work.
        if (intent?.action == ACTION_STOP) {
            stopped = true
            stopEngine()
            stopSelf()
            return START_NOT_STICKY
        }
        // повторный старт при уже идущем или запускающемся сервисе игнорируется
        if (running || starting) {
            Log.i(TAG, "start ignored: already ${if (running) "running" else "starting"}")
            // An ignored repeat start keeps the service sticky and leaves the running session
            // alone.
            return START_STICKY
        }
        // A null intent, as the system passes when it restarts a sticky service, also ends up here
        // and stops the service.
        val spec = intent?.getStringExtra(EXTRA_SPEC) ?: run {
            stopSelf(); return START_NOT_STICKY
        }
        val names = intent.getStringExtra(EXTRA_LANES) ?: "e0"
        node = intent.getStringExtra(EXTRA_NODE) ?: ""
        // node is assigned just before this call because the notification text includes it.
        startForegroundSafely()
        // Set before the thread starts, so a second start arriving meanwhile is ignored. The
        // finally block clears it on success, failure or exception.
        starting = true
        stopped = false
        // установка туннеля и старт ядра — в отдельном потоке
        Thread {
            try { start(spec, names) } finally { starting = false }
        }.start()
        return START_STICKY
    }

    private fun start(spec: String, names: String) {
        status = L.t("st_connecting")
        try {
            // Success is an empty string; any other text is an error message. t.start below uses
            // the same convention.
            val lerr = Mobilecore.configureLanes(spec)
            if (lerr.isNotEmpty()) { fail(L.t("err", lerr)); return }

            // The default route captures all IPv4 traffic, but only from the allowed apps added
            // below.
            val builder = Builder()
                .setSession("AE-X Game")
                .setMtu(1500)
                .addAddress("10.66.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("8.8.8.8")
            var games = 0
            // addAllowedApplication rejects packages that are not installed, so each package is
            // first probed with getPackageInfo. Missing packages are skipped and not counted.
            for (pkg in gamePackages(this)) try {
                packageManager.getPackageInfo(pkg, 0)
                builder.addAllowedApplication(pkg)
                games++
            } catch (_: PackageManager.NameNotFoundException) {}
            // Без разрешённых приложений VPN захватил бы трафик всего устройства.
            if (games == 0) { fail(L.t("no_pubg")); return }

            // establish returns null when the VPN permission has not been granted.
            val p = builder.establish()
            if (p == null) { fail(L.t("no_perm")); return }
            pfd = p

            val t = Mobilecore.newTunnel("", names)
            t.setBoost(1)
            t.setFailover(true)
            // detachFd hands the raw descriptor to the tunnel.
            val r = t.start(p.detachFd().toLong(), this)
            if (r.isNotEmpty()) { fail(L.t("err", r)); return }
            // Assigned before the stopped check, so stopEngine can stop this tunnel.
            tunnel = t
            // остановка пришла во время запуска — сворачиваем движок
            if (stopped) { Log.i(TAG, "start undone: stopped meanwhile"); stopEngine(); return }
            running = true
            // For example, "<on text> · <node>".
            status = L.t("st_on") + " · " + node
        } catch (e: Exception) {
            Log.e(TAG, "game start", e)
            fail("Ошибка: " + e.message)
        }
    }

    /**
     * status is written first, and stopEngine never touches it, so the message survives teardown.
     */
    private fun fail(msg: String) {
        status = msg
        stopEngine()
        stopSelf()
    }

    /**
     * Each release step has its own try, so a failing stop still lets the descriptor close. A
     * repeated call finds null fields and does nothing.
     */
    private fun stopEngine() {
        try { tunnel?.stop() } catch (_: Exception) {}
        try { pfd?.close() } catch (_: Exception) {}
        tunnel = null; pfd = null; running = false
    }

    override fun onRevoke() { // другое VPN перехватило разрешение
        stopEngine()
        status = L.t("st_revoked")
        stopSelf()
    }

    override fun onDestroy() {
        stopEngine()
        // статус ошибки не затираем, меняем только «включено»
        if (status.startsWith(L.t("st_on"))) status = L.t("st_off")
        super.onDestroy()
    }

    private fun startForegroundSafely() {
        L.init(this)
        // Notification channels exist only from API 26. The channel id is shared with XVpnService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(XVpnService.CHAN, "VPN", NotificationManager.IMPORTANCE_LOW))
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, GameVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, XVpnService.CHAN)
            .setContentTitle(L.t("st_on"))
            .setContentText("AE-X · ${L.t("game")} · $node")
            .setSmallIcon(R.drawable.ic_stat_ae)
            .setColor(0xFF6A3FE6.toInt())
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, L.t("n_stop"), stop)
            .build()
        // Notification id 2 is this service's foreground notification.
        startForeground(2, n)
    }
}

/*
 * Starts XVpnService as MainActivity does, with a BrainServer on a free port serving the stubs
 * data and the host's shadows answering for the engine and the VPN builder. Assertions read the
 * service's static status fields, its notifications, and the records in ShadowGlobal and
 * ShadowVpnBuilder. setUp clears those statics and records, because they outlive each test. await
 * polls while idling the main looper and destroys a service once it has stopped itself. svc
 * becoming null is how a test sees the service give up or end. Tests that need free time call
 * banked first.
 */
package org.zendetro.x

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.zendetro.brain.BrainServer
import org.zendetro.host.ShadowGlobal
import org.zendetro.host.ShadowVpnBuilder

// The connect job through XVpnService: the brain stand-in on a free port, the engine and the VPN
// device answered by the host's shadows.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class XVpnServiceTest {
    private lateinit var brain: BrainServer
    private var svc: ServiceController<XVpnService>? = null
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Brain.prefs(ctx)

    @Before fun setUp() {
        ShadowGlobal.reset(); ShadowVpnBuilder.reset()
        XVpnService.running = false; XVpnService.starting = false
        // A status or keyNote left over from an earlier test could satisfy a later equality check,
        // so all are emptied.
        XVpnService.status = ""; XVpnService.keyNote = ""; XVpnService.tunApps = ""
        // the user has granted VPN consent
        ShadowVpnService.setPrepareResult(null)
        // This class serves stubs/brain/data in place, so its tests never edit the data files.
        // freeWatchdogEndsTunnelWhenBrainSaysOver changes the server's state in memory instead.
        brain = BrainServer.start(0, File("stubs/brain/data"))
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "phone-1")
        prefs.edit().putString("brain_url", "http://127.0.0.1:${brain.port()}").commit()
    }

    @After fun down() {
        svc?.destroy()
        brain.stop()
    }

    // the device's free key with an ad watched (free time banked at the brain)
    private fun banked(): String {
        val k = Brain.free(ctx)
        // The ticket is claimed at once, without an ad being shown, and the brain still banks the
        // ad's minutes for this device.
        Brain.flowClaim(ctx, k, Brain.flowStart(ctx, k, "node", "").getString("ticket"))
        return k
    }

    // as MainActivity starts it
    private fun connect(mode: String = "global", node: String = "de-1") {
        // startCommand(0, 1) delivers the intent with start id 1. send uses id 2 for the commands
        // that follow.
        svc = Robolectric.buildService(XVpnService::class.java, Intent(ctx, XVpnService::class.java)
            .putExtra(XVpnService.EXTRA_MODE, mode).putExtra(XVpnService.EXTRA_NODE, node)).create().startCommand(0, 1)
    }

    /**
     * Calls onStartCommand on the same service instance, so the action reaches the running service
     * and does not create a new one.
     */
    private fun send(action: String) = svc!!.get().onStartCommand(Intent(ctx, XVpnService::class.java).setAction(action), 0, 2)

    // waits for [cond] while idling the main looper; a service that stopped itself is destroyed, as the system does
    private fun await(what: String, ms: Long = 8000, cond: () -> Boolean) {
        // The deadline is in wall-clock milliseconds, 8 seconds by default.
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            shadowOf(Looper.getMainLooper()).idle()
            // Destroying here runs onDestroy as the system would. Setting svc to null then keeps
            // down() from destroying the same service twice.
            if (svc != null && shadowOf(svc!!.get()).isStoppedBySelf) { svc!!.destroy(); svc = null }
            Thread.sleep(50)
        }
    }

    /**
     * ready() alone is not enough: a start still in progress, with starting true, does not count
     * as up.
     */
    private fun isUp() = await("tunnel up") { XVpnService.ready() && !XVpnService.starting }

    @Test fun connectAndStop() {
        banked()
        // The banked key stays known to the brain but is gone from preferences. The free- prefix
        // checked below shows the service fetched it again.
        prefs.edit().remove("free_key").commit()   // the service takes the device's free key itself
        connect()
        isUp()
        assertEquals(L.t("st_on"), XVpnService.status)
        assertTrue(prefs.getString("free_key", "")!!.startsWith("free-"))
        assertTrue(prefs.getBoolean("free_running", false))
        assertEquals(Brain.cachedConfig(ctx, "global"), ShadowGlobal.config)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnBuilder.last.addresses)
        assertEquals(listOf("172.19.0.2"), ShadowVpnBuilder.last.dns)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The notification with id 1 is awaited until it carries both actions, rather than read at
        // once.
        await("note") { shadowOf(nm).getNotification(1)?.actions?.size == 2 }
        assertEquals(listOf(L.t("n_stop"), L.t("n_re")), shadowOf(nm).getNotification(1).actions.map { it.title.toString() })

        send(XVpnService.ACTION_STOP)
        // Both running flags are false as soon as send returns. The pause at the brain finishes
        // later and is awaited.
        assertFalse(XVpnService.running); assertFalse(ShadowGlobal.running)
        // the free time is paused at the brain: what is left goes to the bank
        await("paused") { !prefs.getBoolean("free_running", true) && prefs.getLong("free_bank", 0) > 0 }
    }

    @Test fun noFreeTimeAsksForAnAd() {
        // Without banked there is no free time at the brain. The service refuses and stops itself,
        // which await turns into svc becoming null.
        connect()
        await("refused") { svc == null && !XVpnService.starting }
        assertEquals(L.t("free_need_ad"), XVpnService.keyNote)
        assertFalse(XVpnService.running); assertFalse(ShadowGlobal.running)
    }

    @Test fun keyGoneGoesFree() {
        val free = banked()
        // The brain does not know this key, so the service drops it during the connect.
        prefs.edit().putString("key", "vip-deleted").commit()
        connect()
        isUp()
        assertEquals(L.t("key_gone"), XVpnService.keyNote)
        // The service falls back to the device's free key, and the tunnel still comes up.
        assertTrue(Brain.isFree(ctx)); assertEquals(free, Brain.activeKey(ctx))
    }

    @Test fun brainUnreachableStartsOnCachedConfig() {
        // This first fetch caches the global config before the brain becomes unreachable.
        val cfg = Brain.singbox(ctx, Brain.free(ctx), "global")
        // The port is released as soon as it is read, so later brain calls go to a port no server
        // here holds.
        val closed = ServerSocket(0).use { it.localPort }
        // A last_config_at of 0 makes the cache as old as it can be, yet the service still starts
        // on it when the brain cannot be reached.
        prefs.edit().putLong("last_config_at", 0).putString("brain_url", "http://127.0.0.1:$closed").commit()
        connect()
        isUp()
        assertEquals(cfg, ShadowGlobal.config)
    }

    @Test fun reconnectRebuildsRunningTunnel() {
        banked()
        connect()
        isUp()
        val first = ShadowVpnBuilder.last
        send(XVpnService.ACTION_RECONNECT)
        // An identity check against the first builder record shows that a new tunnel was built,
        // not that the old one was kept.
        await("reconnected") { ShadowVpnBuilder.last !== first && XVpnService.ready() && !XVpnService.starting }
        assertEquals(L.t("st_on"), XVpnService.status)
    }

    @Test fun freeWatchdogEndsTunnelWhenBrainSaysOver() {
        val k = banked()
        // bank only 3 s at the brain (its ads bank whole minutes)
        val keys = BrainServer::class.java.getDeclaredField("keys").apply { isAccessible = true }.get(brain) as Map<*, *>
        keys[k]!!.let { f -> f.javaClass.getDeclaredField("bank").apply { isAccessible = true }.setLong(f, 3) }
        connect()
        isUp()
        // Ten seconds leave room for the three banked seconds to run out and for the service to
        // stop itself.
        await("free out", 10_000) { svc == null && !XVpnService.running }
        assertEquals(L.t("free_none"), XVpnService.status)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Notification 7 carries the free-out message. Remind.check also posts under id 7 in
        // reminderOnceInTheLastThreeMinutes.
        assertEquals(L.t("free_out_title"), shadowOf(nm).getNotification(7).extras.getCharSequence("android.title").toString())
    }

    @Test fun gameModeTunnelsInstalledGamesOnly() {
        // Only this package is installed, so the game-mode tunnel allows exactly one app.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.pubg.imobile" })
        // a game config fetched earlier (game configs are for paid keys)
        prefs.edit().putString("last_config_game", """{"inbounds":[{"type":"tun","address":["172.19.0.1/30"],
            "mtu":1500}],"outbounds":[{"type":"vless","tag":"tr-g1"}]}""").putString("last_config_game_key", Brain.free(ctx))
            .putLong("last_config_game_at", System.currentTimeMillis()).commit()
        // Game mode on node tr-g1 starts from the cached last_config_game, which is stored under
        // the device's free key and names tr-g1 as its outbound.
        connect("game", "tr-g1")
        isUp()
        assertEquals(listOf("com.pubg.imobile"), ShadowVpnBuilder.last.apps)
        assertEquals("com.pubg.imobile", XVpnService.tunApps)
    }
    @Test fun reminderOnceInTheLastThreeMinutes() {
        // free_until is two minutes from now in epoch seconds, which is inside the last three
        // minutes. The reminder therefore reports 2 minutes.
        prefs.edit().putBoolean("free_running", true).putLong("free_until", System.currentTimeMillis() / 1000 + 120).commit()
        val nm = ctx.getSystemService(NotificationManager::class.java)
        Remind.check(ctx)
        assertEquals(L.t("remind_title", 2), shadowOf(nm).getNotification(7).extras.getCharSequence("android.title").toString())
        // the same free time is reminded once
        nm!!.cancelAll(); Remind.check(ctx)
        // A second check for the same free time posts nothing.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}

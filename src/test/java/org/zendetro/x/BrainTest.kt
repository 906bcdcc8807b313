/*
 * Calls Brain, News and Updater against a BrainServer started on port 0, serving a fresh temporary
 * copy of the stubs data for each test. Each test can therefore edit the server's files without
 * affecting the next. Before every call, up() sets the device id and points the brain_url
 * preference at that server. A refusal from the brain surfaces as Brain.BrainError, which
 * brainError catches and returns. A failed connection stays an ordinary exception.
 */
package org.zendetro.x

import android.content.Context
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.zendetro.brain.BrainServer

// The brain's jobs through Brain (and News / Updater) against the stand-in server on a free port.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BrainTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var data: File
    private lateinit var brain: BrainServer
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val now get() = System.currentTimeMillis() / 1000

    @Before fun up() {
        // Copying into a temporary folder lets a test such as formerVipIsBlocked rewrite
        // brain.json without changing the stubs on disk.
        data = tmp.newFolder("data").also { File("stubs/brain/data").copyRecursively(it) }
        // Port 0 lets the system pick a free port, which port() reports when the brain_url
        // preference is built.
        brain = BrainServer.start(0, data)
        // phone-1 is also the id that formerVipIsBlocked puts into free_closed, so this device id
        // and that entry must stay equal.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "phone-1")
        Brain.prefs(ctx).edit().putString("brain_url", "http://127.0.0.1:${brain.port()}").commit()
    }

    @After fun down() = brain.stop()

    /**
     * Runs block and returns the BrainError it throws. If block returns normally, fail throws
     * first. The trailing throw is never reached and only lets the function end without a return
     * value.
     */
    private fun brainError(block: () -> Unit): Brain.BrainError {
        try { block() } catch (e: Brain.BrainError) { return e }
        fail("no refusal"); throw AssertionError()
    }

    @Test fun freeKeyThenConfigCachedPerMode() {
        val key = Brain.free(ctx, "utm_source=friend")
        assertEquals(key, Brain.free(ctx))   // one free key per device
        val cfg = Brain.singbox(ctx, Brain.activeKey(ctx), "global")
        val p = Brain.prefs(ctx)
        assertEquals(cfg, Brain.cachedConfig(ctx, "global"))
        assertEquals(key, p.getString("last_config_key", ""))
        // last_config_at is kept in milliseconds, so the 5000 bound means the config was cached
        // within the last five seconds.
        assertTrue(System.currentTimeMillis() - p.getLong("last_config_at", 0) < 5000)
        val tun = JSONObject(cfg).getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun", tun.getString("type"))
        // epoch is a separate request to the brain, and the config it served carries the same
        // value.
        assertEquals(Brain.epoch(ctx), JSONObject(cfg).getLong("epoch"))
        // game is a VIP perk: no game config for a free key
        assertEquals(L.t("only_vip"), brainError { Brain.singbox(ctx, key, "game") }.message)
        // A refused game fetch leaves no cached game config behind.
        assertEquals(null, Brain.cachedConfig(ctx, "game"))
    }

    @Test fun freeTimeNeedsAnAdThenRunsAndPauses() {
        Brain.free(ctx)
        // freeRun gives an end time in epoch seconds, compared with now in the same unit. A value
        // not after now means no free time is running.
        assertTrue(Brain.freeRun(ctx) <= now)   // nothing banked: watch an ad first
        val key = Brain.activeKey(ctx)
        val tk = Brain.flowStart(ctx, key, "direct", "test")
        assertEquals("direct", tk.getString("via"))
        val res = Brain.flowClaim(ctx, key, tk.getString("ticket"))
        // The claim banks the ad's minutes as seconds. If ad_minutes were 15, bank would be 900.
        assertEquals(Brain.ads(ctx, key).getInt("ad_minutes") * 60L, res.getLong("bank"))
        val end = Brain.freeRun(ctx)
        assertTrue(end > now)
        assertTrue(Brain.prefs(ctx).getBoolean("free_running", false))
        // freeLeft counts the seconds still to run, so right after the start it lies between 1 and
        // the banked amount.
        assertTrue(Brain.freeLeft(ctx) in 1..res.getLong("bank"))
        Brain.freePause(ctx)
        assertFalse(Brain.prefs(ctx).getBoolean("free_running", true))
        // The pause moves the time that is left back into free_bank.
        assertTrue(Brain.prefs(ctx).getLong("free_bank", 0) > 0)
    }

    @Test fun usedOrCancelledTicketIsRefused() {
        val key = Brain.free(ctx)
        val t1 = Brain.flowStart(ctx, key, "main", "").getString("ticket")
        Brain.flowClaim(ctx, key, t1)
        // A ticket already claimed cannot be claimed a second time.
        brainError { Brain.flowClaim(ctx, key, t1) }
        val t2 = Brain.flowStart(ctx, key, "main", "").getString("ticket")
        Brain.flowCancel(ctx, key, t2)
        // A cancelled ticket is refused in the same way as a used one.
        brainError { Brain.flowClaim(ctx, key, t2) }
    }

    @Test fun typedKeyTheBrainDidNotIssueIsRefused() {
        val e = brainError { Brain.sub(ctx, "AEX-VIP-1234") }
        assertEquals(L.t("key_bad"), e.message)
        // keyGone classifies this refusal as a key the brain does not know. This is the case in
        // which XVpnServiceTest's keyGoneGoesFree falls back to the free key.
        assertTrue(Brain.keyGone(e))
        assertEquals(L.t("key_happ"), brainError { Brain.sub(ctx, "happ://crypt/abc") }.message)
        // the free key's subscription: nodes and the caller's country
        val sub = Brain.sub(ctx, "")
        assertEquals("free", sub.getString("state"))
        assertTrue(sub.getJSONArray("nodes").length() > 0)
        assertEquals("TM", sub.getString("country"))
    }

    @Test fun formerVipIsBlocked() {
        Brain.free(ctx)
        // The edit is made after the free key was taken, so the refusal comes from freeRun, not
        // from Brain.free.
        File(data, "brain.json").let { it.writeText(it.readText().replace("\"free_closed\": []", "\"free_closed\": [\"phone-1\"]")) }
        val e = brainError { Brain.freeRun(ctx) }
        // exvipErr must recognise the refusal, and exvipBlocked then reports the device as
        // blocked.
        assertTrue(Brain.exvipErr(ctx, e))
        assertTrue(Brain.exvipBlocked(ctx))
    }

    @Test fun newsWithImage() {
        val items = News.fetch(ctx)
        assertEquals(1L, items[0].getLong("id"))
        // bytes fetches the image by the path the news item names. Its size must equal that of the
        // file in the data folder.
        val img = Brain.bytes(ctx, items[0].getString("image"))
        assertEquals(File(data, "files/news1.png").length(), img.size.toLong())
        // fetch leaves the items in the cache that cached reads.
        assertTrue(News.cached(ctx).isNotEmpty())
    }

    @Test fun updateOfferDownloadsWithResumeAndMirrors() {
        val offer = Updater.check(ctx)
        assertNotNull(offer); offer!!
        assertEquals(72, offer.getInt("code"))
        val size = offer.getLong("size")
        val f = File(tmp.root, "u.apk")
        // Writing the first 1000 bytes of the published APK leaves a partial file. The download
        // must continue from there, so the progress callback's first value already exceeds 1000.
        f.writeBytes(File(data, "files/aex-x-72.apk").readBytes().copyOf(1000))
        val seen = ArrayList<Long>()
        Brain.download(ctx, offer.getString("path"), f, size, { seen.add(it) })
        assertTrue(seen.first() > 1000)   // resumed after the part already there
        assertEquals(offer.getString("sha256"), sha256(f))
        // mirrors: each in turn; the brain's own host is not a mirror
        val mirror = offer.getJSONArray("mirrors").getString(0)
        // The first mirror must not count as the brain's own URL.
        assertFalse(Brain.isBrainUrl(ctx, mirror))
        f.delete()
        // The first URL points at port 1 on the local host, where the download fails. Success
        // therefore depends on moving on to the real mirror, and the call returns true.
        assertTrue(Brain.downloadMirrors(ctx, listOf("http://127.0.0.1:1/x.apk", mirror), f, size) {})
        assertEquals(offer.getString("sha256"), sha256(f))
    }

    @Test fun unreachableBrainIsAPlainException() {
        Brain.prefs(ctx).edit().putString("brain_url", "http://127.0.0.1:1").commit()
        // Only an answer from the brain becomes a BrainError. A connection that cannot be made
        // throws some other exception.
        try { Brain.epoch(ctx); fail() } catch (e: Exception) { assertFalse(e is Brain.BrainError) }
    }

    /**
     * Lower-case hex digest of the whole file, the form in which the offer's sha256 field is
     * compared.
     */
    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}

/*
 * Drives MainActivity by tapping tagged views and the dialogs and alerts it opens, with a
 * BrainServer on a free port serving a temporary copy of the stubs data. up() also resets the
 * static state that Updater, Onb and ShadowInstallSession carry between tests. Work on the app's
 * own threads is awaited with until, which polls a condition while the main looper runs. Tests
 * that edit update.json or brain.json do so before launch(), so the activity's first requests
 * already see the change.
 */
package org.zendetro.x

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.zendetro.brain.BrainServer
import org.zendetro.host.AdHosts
import org.zendetro.host.ShadowInstallSession
import org.zendetro.host.ShadowPackageSigners

// The main screen's jobs, tapped as a user would, against the brain stand-in on a free port.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@ConscryptMode(ConscryptMode.Mode.OFF)   // the JDK's TLS for the ad hosts' handshake
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var data: File
    private lateinit var brain: BrainServer
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val p get() = Brain.prefs(ctx)

    @Before fun up() {
        data = tmp.newFolder("data").also { File("stubs/brain/data").copyRecursively(it) }
        // no newer build unless a test publishes one
        File(data, "update.json").writeText("""{"code": 71, "file": "aex-x-72.apk", "min_code": 0}""")
        brain = BrainServer.start(0, data)
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "phone-1")
        p.edit().putString("brain_url", "http://127.0.0.1:${brain.port()}").commit()
        // These objects hold static state that outlives a test. Each test therefore starts with no
        // offer, no error, onboarding inactive and no committed install session.
        Updater.offer = null; Updater.lastError = ""; Onb.active = false; ShadowInstallSession.reset()
    }

    @After fun down() = brain.stop()

    // a user who went through onboarding (and the disclosure) and chose English
    private fun onboarded(disc: Boolean = true) =
        p.edit().putInt("onb_done", 1).putBoolean("vpn_disc", disc).putString("lang", "en").putString("lang_src", "user").commit()

    /**
     * setup() takes the activity through create, start, resume and visible, so its start-up work
     * has begun before the test taps anything.
     */
    private fun launch(i: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()

    // bounded wait on the app's threads, letting the main looper run
    private fun until(what: () -> Boolean) {
        // Up to 100 rounds, each sleeping 50 ms of real time and advancing the main looper by 100
        // ms of its clock. A condition gets about five seconds of real time.
        repeat(100) { if (what()) return; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        // The final check after the loop turns a timeout into a failed assertion with a message.
        assertTrue("timed out", what())
    }

    /**
     * Views are found by tag anywhere in the window's view tree. A missing tag gives null, which
     * fails only when the caller uses it.
     */
    private fun <T : View> Dialog.v(tag: String): T = window!!.decorView.findViewWithTag(tag)
    private fun <T : View> Activity.v(tag: String): T = window.decorView.findViewWithTag(tag)
    /**
     * Each read returns the most recent dialog. A test that keeps one in a local, as d, stays on
     * that dialog even if another opens later.
     */
    private val dialog get() = ShadowDialog.getLatestDialog()
    private val alert: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()

    @Test fun firstLaunchShowsOnboardingAndAcceptFinishesIt() {
        launch()
        assertTrue(Onb.active)
        // Skip and then start is the path through onboarding that finishes it.
        dialog.v<View>("skip").performClick()
        dialog.v<View>("start").performClick()
        assertFalse(Onb.needed(ctx)); assertFalse(Onb.active)
        // the first start took a free key with the install referrer
        until { p.getString("free_key", "")!!.isNotEmpty() }
    }

    @Test fun ringConnectsAfterDisclosureAndConsent() {
        onboarded(disc = false)
        val a = launch()
        // The ring is tapped only once a key is active, so the tap reaches the disclosure and not
        // a missing-key path.
        until { Brain.activeKey(ctx).isNotEmpty() }
        a.v<Ring>("ring").performClick()
        // the disclosure comes first, then the system's consent
        dialog.v<View>("next").performClick()
        // Tapping next records the disclosure, and only then is the system consent requested for
        // REQ_VPN.
        assertTrue(Onb.discDone(ctx))
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Onb.REQ_VPN, asked.requestCode)
        // Returning RESULT_OK for that request makes the activity start XVpnService.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
        val svc = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(XVpnService::class.java.name, svc.component!!.className)
        assertEquals("global", svc.getStringExtra(XVpnService.EXTRA_MODE))
        // No global_node is saved in this test, so the service is started with an empty node.
        assertEquals("", svc.getStringExtra(XVpnService.EXTRA_NODE))
    }

    @Test fun reminderTapRunsTheAdThenConnects() {
        // AdHosts is started only in tests that show an ad. Its TLS handshake uses the JDK because
        // of the ConscryptMode annotation on the class.
        AdHosts.start()
        onboarded()
        // The Remind.EXTRA flag on the launch intent is enough for the activity to start the ad
        // flow without any tap.
        val a = launch(Intent(ctx, MainActivity::class.java).putExtra(Remind.EXTRA, true))
        // ticket, rewarded ad, claim: the brain banks the ad's minutes
        until { p.getLong("free_bank", 0) == 15 * 60L }
        // the stage answered "connect": the system's VPN consent is asked
        until { shadowOf(a).peekNextStartedActivityForResult()?.requestCode == Onb.REQ_VPN }
    }

    @Test fun locationPickerSavesTheNode() {
        onboarded()
        val nodes = JSONArray(File(data, "nodes.json").readText())
        // A cached last_sub in the vip state gives the picker the node list read from nodes.json.
        p.edit().putString("key", "vip-1").putString("last_sub", JSONObject().put("state", "vip").put("nodes", nodes).toString()).commit()
        val a = launch()
        a.v<View>("loc").performClick()
        val d = dialog
        // Auto, then the global nodes by name; the game-only node is not listed
        assertNotNull(d.v<View>("loc_auto")); assertNull(d.window!!.decorView.findViewWithTag("loc_tr-g1"))
        d.v<View>("loc_fi-1").performClick()
        // Picking a node closes the dialog, which can take a few runs of the main looper.
        until { !d.isShowing }
        assertEquals("fi-1", p.getString("global_node", ""))
    }

    @Test fun gameModeForAFreeKeyOpensTheVipSheet() {
        onboarded()
        launch().v<View>("mode_game").performClick()
        assertNotNull(dialog.v<EditText>("key_field"))
        // The refused mode is not saved, so the tunnel mode stays global.
        assertEquals("global", p.getString("svc_mode", "global"))
    }

    @Test fun vipKeyUnknownToTheBrainIsRefused() {
        onboarded()
        launch().v<View>("vip").performClick()
        val d = dialog
        d.v<EditText>("key_field").setText("AEX-NOT-ISSUED")
        d.v<View>("key_apply").performClick()
        // The message appears once the brain has answered, so it is polled rather than read
        // straight after the tap.
        until { d.v<TextView>("key_msg").text == L.t("key_bad") }
        // The refused key is not kept, and the device stays on its free key.
        assertTrue(Brain.isFree(ctx))
    }

    @Test fun newsTapOpensTheNewsWithTheTappedItemFirst() {
        onboarded()
        val items = JSONArray().put(JSONObject().put("id", 1).put("title", JSONObject().put("en", "One")))
            .put(JSONObject().put("id", 2).put("title", JSONObject().put("en", "Two")))
        p.edit().putString("lang", "en").putString("news_items", items.toString()).commit()
        // News.EXTRA carries the tapped item's id, 2. The dialog puts that item first as news_0,
        // ahead of item 1.
        launch(Intent(ctx, MainActivity::class.java).putExtra(News.EXTRA, 2L))
        val d = dialog
        assertEquals("Two", d.v<TextView>("news_0").text.toString())
        // Opening the news clears the cached items.
        assertTrue(News.cached(ctx).isEmpty())
        // closes only after the countdown
        val close = d.v<TextView>("news_close")
        assertFalse(close.isEnabled)
        // Six seconds of looper time run past the countdown that keeps news_close disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(close.isEnabled)
    }

    private fun acceptUpdateOffer() {
        // Restoring the stubs' update.json publishes the newer build that the file written in up()
        // held back.
        File(data, "update.json").writeText(File("stubs/brain/data/update.json").readText())
        onboarded()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        launch()
        // Matching on the title waits for the offer itself rather than for whatever alert came
        // first.
        until { alert?.let { it.isShowing && shadowOf(it).title == L.t("upd_title") } == true }
        alert!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun updateOfferDownloadsVerifiesAndStagesTheInstall() {
        // Gives the installed app a signer, so that, unlike in updateSignedByAnotherKeyIsRefused,
        // the downloaded build's signer can match it.
        ShadowPackageSigners.signInstalledApp(ctx)
        acceptUpdateOffer()
        // verified and written to the installer's session, which asks the user to confirm
        until { shadowOf(ctx as Application).peekNextStartedActivity()?.action == PackageInstaller.ACTION_CONFIRM_INSTALL }
        // The session must hold exactly the published APK's bytes, so the download wrote nothing
        // extra or short.
        assertArrayEquals(File(data, "files/aex-x-72.apk").readBytes(), ShadowInstallSession.committed!!.written.toByteArray())
        // the user backs out: the installer's message is kept for the next offer
        ShadowInstallSession.committed!!.answer(PackageInstaller.STATUS_FAILURE_ABORTED, "aborted", null)
        // Idling delivers the installer's answer to the app before lastError is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("aborted", Updater.lastError)
    }

    @Test fun updateSignedByAnotherKeyIsRefused() {
        // the installed app has no signer here, so no update's signer matches it
        acceptUpdateOffer()
        // The failure alert's message is upd_fail filled in with the upd_bad reason.
        until { shadowOf(alert!!).message == L.t("upd_fail", L.t("upd_bad")) }
        // A build that fails the signer check never reaches an install session.
        assertNull(ShadowInstallSession.committed)
    }

    @Test fun formerVipWithFreeClosedLocksTheRing() {
        File(data, "brain.json").writeText(File(data, "brain.json").readText().replace("\"free_closed\": []", "\"free_closed\": [\"phone-1\"]"))
        onboarded()
        val a = launch()
        // The ring locks once the brain's refusal has come back. Tapping the locked ring then
        // opens the former-VIP alert rather than connecting.
        until { a.v<Ring>("ring").state == Ring.S.LOCKED }
        a.v<Ring>("ring").performClick()
        assertEquals(L.t("xv_title"), shadowOf(alert!!).title)
    }

    @Test fun publishedMinimumLocksTheRingWithTheForcedUpdate() {
        // Only min_code differs from the file written in up(), so the lock comes from the
        // published minimum alone.
        File(data, "update.json").writeText("""{"code": 71, "file": "aex-x-72.apk", "min_code": 99}""")
        onboarded()
        val a = launch()
        until { a.v<Ring>("ring").state == Ring.S.LOCKED }
        a.v<Ring>("ring").performClick()
        assertEquals(L.t("upd_force_title"), shadowOf(alert!!).title)
    }
    @Test fun languageFollowsTheBrainsCountryUnlessChosen() {
        // lang and lang_src are left unset, so the language counts as not chosen and may follow
        // the country the brain reports.
        p.edit().putInt("onb_done", 1).putBoolean("vpn_disc", true).commit()
        val a = launch()
        // the phone's English gives way to the country the brain reports (TM)
        until { L.lang == "tk" }
        // The mode label is drawn again in the new language.
        until { a.v<TextView>("mode_global").text == L.t("global") }
        // After an explicit choice, fromIp with the same country returns false.
        L.set(ctx, "ru")
        assertFalse(L.fromIp(ctx, "TM"))
    }

    @Test fun aboutResetStopsTheVpnFirst() {
        onboarded()
        launch().v<View>("about").performClick()
        dialog.v<View>("about_reset").performClick()
        // Confirming the reset alert starts the reset, whose steps run on the main looper.
        alert!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The stop action is sent to the VPN service before any data is cleared.
        assertEquals(XVpnService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After a further second of looper time, the app's user data has been cleared.
        assertTrue(shadowOf(ctx.getSystemService(android.app.ActivityManager::class.java)).isApplicationUserDataCleared)
    }
}

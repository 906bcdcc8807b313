/*
 * The launcher: starts the app in Robolectric, its host here, the way a device would (the
 * launcher intent to MainActivity), with the brain stand-in and the ad hosts on this machine. It
 * does the host's part only: it runs the services the app starts and ends those that stop, runs
 * the scheduled jobs when told to ("jobs"), plays the user's taps and typing given in -Dsteps,
 * grants the VPN consent dialog when told to ("grant"), shows the package installer's confirm
 * screen when the app asks for it, prints the texts of the screen and the notifications after each
 * step and writes a screenshot of the screen to target/screen.png. The installed app carries the
 * signer of the build's update key (ShadowPackageSigners).
 * Steps, separated by ';': tap:TEXT (the view showing TEXT, or tagged TEXT; a disabled view
 * ignores it), type:TEXT (into the first text field), note:TEXT (the notification showing TEXT,
 * or its button TEXT), wait:SECONDS, grant, back (on the installer's screen: the install
 * aborted), install (on the installer's screen: confirmed), reopen (the app closed and opened
 * again from its icon, in the same process), jobs, tile (a tap on the app's quick settings tile),
 * allow-install (in the system's settings: installs from this app allowed, then back to the app).
 */
package org.zendetro.host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import org.zendetro.brain.BrainServer
import org.zendetro.x.AexTile
import org.zendetro.x.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)   // the JDK's TLS, which trusts the ad hosts' key
class StartApp {
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private var tile: AexTile? = null
    // the package the installer's confirm screen asks about, while that screen shows
    private var confirm: String? = null

    @Test
    fun start() {
        // The app's brain_url setting points at port 8787 of this machine.
        val brain = BrainServer.start(8787, File("stubs/brain/data"))
        AdHosts.start()
        ShadowPackageSigners.signInstalledApp(RuntimeEnvironment.getApplication())
        try {
            var main = Robolectric.buildActivity(MainActivity::class.java).setup()
            var a = main.get()
            settle(2)
            show("start")
            for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                val arg = step.substringAfter(':', "")
                when (step.substringBefore(':')) {
                    "tap" -> when (val v = find(arg)) {
                        null -> println("!! nothing shows \"$arg\"")
                        else -> if (v.isEnabled) v.performClick() else println("!! \"$arg\" is disabled: the tap does nothing")
                    }
                    "type" -> views().filterIsInstance<EditText>().firstOrNull()?.setText(arg)
                    "wait" -> settle(arg.toInt())
                    "grant" -> grant(a)
                    "jobs" -> jobs()
                    "allow-install" -> { shadowOf(a.packageManager).setCanRequestPackageInstalls(true); main.pause().resume() }
                    "tile" -> (tile ?: Robolectric.buildService(AexTile::class.java).create().get().also { tile = it }).onClick()
                    "note" -> when (val pi = note(arg)) {
                        null -> println("!! no notification shows \"$arg\"")
                        else -> {
                            pi.send()
                            // a tap that opens the app reaches the screen on top (singleTop)
                            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { if (it.component?.className == MainActivity::class.java.name) main.newIntent(it) }
                        }
                    }
                    "back" -> if (confirm != null) installed(false) else roots().lastOrNull()?.let { w ->
                        for (act in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) w.dispatchKeyEvent(KeyEvent(act, KeyEvent.KEYCODE_BACK))
                    }
                    "install" -> if (confirm != null) installed(true) else println("!! no installer screen shows")
                    "reopen" -> { main.pause().stop().destroy(); main = Robolectric.buildActivity(MainActivity::class.java).setup(); a = main.get() }
                }
                settle(1)
                show(step)
            }
            shot()
        } finally { brain.stop() }
    }

    // the system's VPN consent dialog, answered "OK"
    private fun grant(a: Activity) {
        ShadowVpnService.setPrepareResult(null)
        val asked = shadowOf(a).nextStartedActivityForResult ?: return
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
    }

    // the installer's confirm screen, opened by the app with the package its session holds
    private fun installer() {
        val ctx = RuntimeEnvironment.getApplication()
        while (true) {
            val i = shadowOf(ctx).nextStartedActivity ?: break
            if (i.action != PackageInstaller.ACTION_CONFIRM_INSTALL) continue
            val apk = File.createTempFile("session", ".apk").apply { deleteOnExit(); writeBytes(ShadowInstallSession.committed!!.written.toByteArray()) }
            confirm = ctx.packageManager.getPackageArchiveInfo(apk.path, 0)?.let { "${it.packageName} ${it.versionName} (${it.longVersionCode})" } ?: "a package it can't read"
            show("(the installer's screen opens)")
        }
    }

    // the user's answer on the installer's screen: install, or back (aborted)
    private fun installed(ok: Boolean) {
        val s = ShadowInstallSession.committed!!
        if (ok) s.answer(PackageInstaller.STATUS_SUCCESS, null, null)
        else s.answer(PackageInstaller.STATUS_FAILURE_ABORTED, "INSTALL_FAILED_ABORTED: User rejected permissions", null)
        println("(installer) $confirm " + if (ok) "installed" else "not installed: aborted")
        confirm = null
    }

    // the system runs the app's scheduled jobs (their time has come)
    private fun jobs() {
        val ctx = RuntimeEnvironment.getApplication()
        for (job in ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs) {
            @Suppress("UNCHECKED_CAST")
            val svc = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().bind().get()
            val params = JobParameters::class.java.constructors.first { it.parameterCount == 13 }.newInstance(null, null, job.id, job.extras, null, null, 0,
                false, false, false, null, null, null) as JobParameters
            svc.onStartJob(params)
        }
    }

    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!).allNotifications

    private fun Notification.text(k: String) = extras.getCharSequence(k)?.toString().orEmpty()

    // the notification's tap, or the tap on its button
    private fun note(text: String): PendingIntent? {
        // the quick settings panel asks the tile for its state when it shows
        tile?.let { it.onStartListening(); println("(tile) " + it.qsTile.label) }
        for (n in notifications()) {
            n.actions?.firstOrNull { it.title.toString() == text }?.let { return it.actionIntent }
            if ((n.text(Notification.EXTRA_TITLE) + " " + n.text(Notification.EXTRA_TEXT)).contains(text, true)) return n.contentIntent
        }
        return null
    }

    // lets the app's threads and the main looper run for a while, as the system runs its services
    private fun settle(seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        val looper = shadowOf(Looper.getMainLooper())
        do {
            // task by task, so the installer's screen comes up over what the app shows at that moment
            val tick = SystemClock.uptimeMillis() + 100
            while (looper.nextScheduledTaskTime.toMillis() in 1..tick) { looper.runOneTask(); installer() }
            looper.idleFor(java.time.Duration.ofMillis((tick - SystemClock.uptimeMillis()).coerceAtLeast(0)))
            runServices()
            Thread.sleep(100)
        } while (System.currentTimeMillis() < end)
    }

    // starts what the app asked for (one instance a service), ends what stopped itself or was stopped
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = app.nextStartedService ?: break
            val cls = Class.forName(i.component!!.className) as Class<Service>
            services.getOrPut(cls.name) { Robolectric.buildService(cls, i).create() }.withIntent(i).startCommand(0, ++startId)
        }
        while (true) { val i = app.nextStoppedService ?: break; services.remove(i.component!!.className)?.destroy() }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    // the windows on screen (activity and dialogs), the top one last
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val global = g.getMethod("getInstance").invoke(null)
        val f = g.getDeclaredField("mViews").apply { isAccessible = true }
        return (f.get(global) as List<View>).filter { it.isShown }
    }

    private fun views(root: View? = roots().lastOrNull()): List<View> {
        if (root == null || !root.isShown) return emptyList()
        val out = mutableListOf(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) out += views(root.getChildAt(i))
        return out
    }

    private fun find(text: String): View? {
        val all = views()
        val hit = all.lastOrNull { it.tag == text || (it as? TextView)?.text?.toString() == text }
            ?: all.lastOrNull { (it as? TextView)?.text?.toString()?.contains(text, true) == true }
        // the click may sit on a parent row
        var v = hit
        while (v != null && !v.isClickable) v = v.parent as? View
        return v ?: hit
    }

    private fun show(step: String) {
        println("== $step")
        for (v in views()) {
            val t = (v as? TextView)?.text?.toString()?.trim().orEmpty()
            if (t.isNotEmpty()) println((if (v.isClickable) "[" else "  ") + t.replace('\n', ' ') + (if (v.isClickable) "]" else ""))
        }
        // the quick settings panel asks the tile for its state when it shows
        tile?.let { it.onStartListening(); println("(tile) " + it.qsTile.label) }
        confirm?.let { println("(installer) Install $it? [install] [back]") }
        for (n in notifications())
            println("(notification) " + n.text(Notification.EXTRA_TITLE) + " · " + n.text(Notification.EXTRA_TEXT) +
                (n.actions?.joinToString("") { " [" + it.title + "]" } ?: ""))
    }

    // the windows drawn one over the other, each where it sits on the screen
    private fun shot() {
        val all = roots().filter { it.width > 0 && it.height > 0 }
        val screen = all.firstOrNull() ?: return
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        for (w in all) {
            // where the window manager would put it: by the window's gravity
            val g = (w.layoutParams as? WindowManager.LayoutParams)?.gravity ?: Gravity.TOP
            val x = (screen.width - w.width) / 2f
            val y = when (g and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> screen.height - w.height; Gravity.TOP -> 0; else -> (screen.height - w.height) / 2
            }.toFloat()
            c.save(); c.translate(if (w === screen) 0f else x, if (w === screen) 0f else y); w.draw(c); c.restore()
        }
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }
}

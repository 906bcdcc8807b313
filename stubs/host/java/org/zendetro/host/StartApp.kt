/*
 * The launcher: starts the app in Robolectric, its host here, the way a device would (the
 * launcher intent to MainActivity), with the brain stand-in on this machine. It does the host's
 * part only: it plays the user's taps and typing given in -Dsteps, grants the VPN consent
 * dialog when told to ("grant"), prints the texts of the screen after each step and writes a
 * screenshot of the top window to target/screen.png.
 * Steps, separated by ';': tap:TEXT (the view showing TEXT, or tagged TEXT), type:TEXT (into
 * the first text field), wait:SECONDS, grant, back.
 */
package org.zendetro.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import org.zendetro.brain.BrainServer
import org.zendetro.x.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The app's brain_url setting points at port 8787 of this machine.
        val brain = BrainServer.start(8787, File("stubs/brain/data"))
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle(2)
            show("start")
            for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                val arg = step.substringAfter(':', "")
                when (step.substringBefore(':')) {
                    "tap" -> find(arg)?.performClick() ?: println("!! nothing shows \"$arg\"")
                    "type" -> views().filterIsInstance<EditText>().firstOrNull()?.setText(arg)
                    "wait" -> settle(arg.toInt())
                    "grant" -> grant(a)
                    "back" -> a.onBackPressed()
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

    // lets the app's threads and the main looper run for a while
    private fun settle(seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        do { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(100) }
        while (System.currentTimeMillis() < end)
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
    }

    private fun shot() {
        val root = roots().lastOrNull() ?: return
        if (root.width <= 0 || root.height <= 0) return
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }
}

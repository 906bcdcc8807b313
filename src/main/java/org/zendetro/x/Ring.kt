/*
 * Animates a round control whose look follows [state]. State changes and press() only record
 * uptime timestamps, and every visual value is worked out afresh in onDraw from the seconds
 * elapsed since them. onDraw first calls prepare(), which rebuilds the cached disc gradients, the
 * ring bitmaps and the mark bitmaps when the view size or the C values in its key change. ringBmp
 * and renderMark then reuse those caches. While anything still moves, onDraw posts the spin
 * runnable to draw the next frame, and it stops doing so once the scene is static.
 */
package org.zendetro.x

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Animated power ring: a disc, glowing rings, a power glyph and the brand mark,
 * all derived from [state] plus a few short event clocks.
 */
class Ring(ctx: Context) : View(ctx) {

    companion object {
        /**
         * Length in seconds of a replayed switch-on. It is compared against since(), which returns
         * seconds.
         */
        const val SW = 1.8f
    }

    enum class S { OFF, BUSY, ON, LOCKED }

    /**
     * Assigning the current value again is ignored, so event clocks restart only on a real
     * transition.
     */
    var state: S = S.OFF
        set(v) {
            val was = field
            if (was != v) {
                field = v
                changed(was, v)
            }
        }
    /**
     * Redraws only when the text actually differs.
     */
    var label: String = ""
        set(v) { if (field != v) { field = v; invalidate() } }

    // --- event clocks ---------------------------------------------------
    private var onAt = 0L            // start of the switch-on animation
    private var offAt = 0L           // when shut-off began
    /**
     * Uptime when BUSY began; onDraw times the busy animation from it unless a replay is running.
     */
    private var busyAt = 0L
    /**
     * Set when BUSY was entered from ON; the busy animation then drains the fill instead of
     * shrinking the power glyph.
     */
    private var busyFromOn = false
    /**
     * Uptime of the last press(); zero means never pressed, which since() reads as long ago.
     */
    private var pressAt = 0L
    private var switchAt = 0L        // start of a replayed switch-on
    private var onFill0 = 1.05f      // fill level when switch-on began
    private var fillNow = 0f         // current fill level of the mark
    /**
     * Which state the shutdown started from, so the matching ring (on or arcs) is the one faded
     * out.
     */
    private var offFrom = S.ON

    /**
     * Only records the time; the flash and shake are derived from it in onDraw.
     */
    fun press() { pressAt = now(); invalidate() }

    /** Replays the switch-on animation while ON. */
    fun replay() { if (state == S.ON) { switchAt = now(); invalidate() } }

    /**
     * True for the first SW seconds after replay(). It stays non-zero until onDraw or changed()
     * clears switchAt.
     */
    val switching: Boolean
        get() = switchAt != 0L && since(switchAt) < SW

    private fun now() = SystemClock.uptimeMillis()
    /**
     * An unset clock (0) reads as 99 seconds, so every animation keyed to it is already finished.
     */
    private fun since(t: Long) = if (t == 0L) 99f else (now() - t) / 1000f

    /**
     * Called only from the state setter, with the old and new values.
     */
    private fun changed(was: S, v: S) {
        val n = now()
        when (v) {
            // A replay in progress is cancelled because BUSY takes over the spinning arcs.
            S.BUSY -> { busyAt = n; busyFromOn = was == S.ON; switchAt = 0 }
            S.ON -> {
                // The switch-on animation plays only when arriving from BUSY or mid-replay.
                // Otherwise onAt is 0, since(onAt) gives 99, and ON shows fully lit with fill 1.05
                // and no light sweep.
                onAt = if (was == S.BUSY || switching) n else 0L
                // continue the fill from where it stood, or start full
                onFill0 = if (onAt == 0L) 1.05f else fillNow
                switchAt = 0
            }
            S.OFF -> {
                // Entering OFF from LOCKED or OFF skips the shutdown sequence and shows the static
                // OFF look at once.
                if (was == S.ON || was == S.BUSY) { offFrom = was; offAt = n } else offAt = 0
            }
            // Clearing offAt cancels any shutdown still playing.
            S.LOCKED -> offAt = 0
        }
        invalidate()
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // preferred size: a 250dp square
        val px = (250 * density).toInt()
        setMeasuredDimension(resolveSize(px, wSpec), resolveSize(px, hSpec))
    }

    // --- paints / resources ---------------------------------------------
    private val density = resources.displayMetrics.density

    /**
     * Shared by power() and padlock(); each call sets colour, alpha and width before drawing.
     */
    private val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER; letterSpacing = 0.15f
    }
    private val markFill = Paint(Paint.ANTI_ALIAS_FLAG)           // liquid fill
    private val dstIn = Paint(Paint.FILTER_BITMAP_FLAG).apply {   // keeps the fill only inside the mask
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private val atop = Paint(Paint.ANTI_ALIAS_FLAG).apply {       // light sweep over the fill
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    private val ghost = Paint(Paint.FILTER_BITMAP_FLAG)           // tinted mark silhouette

    /**
     * Disc shaders for the off, on and locked looks, recreated by prepare() whenever its cache key
     * changes.
     */
    private var innerOff: RadialGradient? = null
    private var innerOn: RadialGradient? = null
    private var innerLock: RadialGradient? = null
    // glow rings are pre-rendered once per kind (and per colour set) so each
    // frame only blits bitmaps
    private val bmps = HashMap<String, Bitmap>()
    /**
     * Last key seen by prepare(); the empty initial value forces the first build.
     */
    private var cacheKey = ""

    // the brand mark silhouette and a fill bitmap repainted only when its
    // level, wave or sweep changes
    private var mask: Bitmap? = null
    private var fillB: Bitmap? = null
    private var fillC: Canvas? = null
    /**
     * Rounded inputs of the last renderMark() repaint; prepareMark() clears it so a new fill
     * bitmap is always painted.
     */
    private var fillKey = ""
    /**
     * Shared by drawRing() and mark(); its alpha is overwritten on every call.
     */
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Builds a radial shade from a tint of main at the centre to a flat colour at radius r. When
     * C.dark is true each channel is divided by 6, so red 230 becomes 38. Otherwise each channel
     * moves 7/8 of the way toward white, so 30 becomes 255 - 225/8 = 227.
     */
    private fun innerOf(main: Int, cx: Float, cy: Float, r: Float): RadialGradient {
        val near = if (C.dark)
            Color.argb(255, Color.red(main) / 6, Color.green(main) / 6, Color.blue(main) / 6)
        else Color.argb(255, 255 - (255 - Color.red(main)) / 8,
            255 - (255 - Color.green(main)) / 8, 255 - (255 - Color.blue(main)) / 8)
        val far = if (C.dark) C.BG else Color.WHITE
        return RadialGradient(cx, cy, r, intArrayOf(near, far), null, Shader.TileMode.CLAMP)
    }

    /**
     * Returns the cached bitmap for kind or draws it once. Kinds "on", "lock" and "arcs" get their
     * own look, and any other kind, such as "off", uses the plain C.BLUE circle.
     */
    private fun ringBmp(kind: String, cx: Float, cy: Float, r: Float): Bitmap {
        bmps[kind]?.let { return it }
        // The bitmap covers the whole view, so blitting it at 0,0 and rotating the canvas around
        // (cx, cy) spins the ring in place.
        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val color = if (kind == "on") C.RED else if (kind == "lock") C.GOLD else C.BLUE
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        if (kind == "arcs") {
            glow.strokeWidth = 9 * density; glow.strokeCap = Paint.Cap.ROUND
            glow.maskFilter = BlurMaskFilter(10 * density, BlurMaskFilter.Blur.NORMAL)
            glow.color = C.BLUE; glow.alpha = if (C.dark) 190 else 130
            stroke.strokeWidth = 4.5f * density; stroke.strokeCap = Paint.Cap.ROUND; stroke.color = C.BLUE
            // 3 arcs of 65°, 120° apart; the spin comes from rotating the bitmap
            val rc = RectF(cx - r, cy - r, cx + r, cy + r)
            repeat(3) { i ->
                val a0 = -90f + i * 120f
                c.drawArc(rc, a0, 65f, false, glow)
                c.drawArc(rc, a0, 65f, false, stroke)
            }
        } else {
            // Only the "on" ring gets a sweep gradient, which makes its rotation visible; a plain
            // circle would look unchanged when rotated.
            val sh = if (kind == "on") SweepGradient(cx, cy, intArrayOf(C.RED, C.ON2, C.RED), null) else null
            glow.strokeWidth = 14 * density; glow.maskFilter = BlurMaskFilter(18 * density, BlurMaskFilter.Blur.NORMAL)
            glow.shader = sh; glow.color = color; glow.alpha = if (C.dark) 170 else 120
            c.drawCircle(cx, cy, r, glow)
            stroke.strokeWidth = 4 * density; stroke.shader = sh; stroke.color = color
            c.drawCircle(cx, cy, r, stroke)
        }
        bmps[kind] = b
        return b
    }

    // Rasterises the mark drawable at 600px, crops it to its visible bounds and
    // scales it to width w; allocates the matching fill bitmap.
    private fun prepareMark(w: Int) {
        // Returns early, leaving mask and fillB unchanged, when the drawable can't be loaded.
        val dr = context.getDrawable(R.drawable.ic_stat_ae) ?: return
        val side = 600
        val bm = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        dr.setBounds(0, 0, side, side); dr.draw(Canvas(bm))
        val px = IntArray(side * side); bm.getPixels(px, 0, side, 0, 0, side, side)
        var x0 = side; var y0 = side; var x1 = 0; var y1 = 0
        // Finds the bounding box of pixels whose alpha is above 8, so faint antialias edges do not
        // widen the crop.
        for (y in 0 until side) for (x in 0 until side) if ((px[y * side + x] ushr 24) > 8) {
            if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y
        }
        // A fully transparent or one-pixel-thin result keeps the previous bitmaps.
        if (x1 <= x0 || y1 <= y0) { bm.recycle(); return }
        // Keeps the cropped aspect ratio. For example, a 400×300 crop scaled to w = 100 gives h =
        // 75.
        val h = (w.toFloat() * (y1 - y0 + 1) / (x1 - x0 + 1)).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bm, Rect(x0, y0, x1 + 1, y1 + 1), Rect(0, 0, w, h),
            Paint(Paint.FILTER_BITMAP_FLAG))
        bm.recycle()
        // The old bitmaps are freed only after the new mask exists; fillB is replaced with a blank
        // bitmap of the same size.
        mask?.recycle(); fillB?.recycle()
        mask = out
        fillB = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        fillC = Canvas(fillB!!)
        fillKey = ""
    }

    /**
     * Runs at the start of every frame and is a string comparison when nothing changed.
     */
    private fun prepare(cx: Float, cy: Float, r: Float) {
        // The view size and these C values make up the key, so a resize or a change in any of them
        // rebuilds all caches.
        val k = "${width}x$height:${C.ver}:${C.RED}:${C.BLUE}"
        if (k == cacheKey) return
        cacheKey = k
        // The ring bitmaps are dropped here and redrawn lazily by ringBmp() at the new size.
        bmps.values.forEach { it.recycle() }; bmps.clear()
        innerOff = innerOf(C.BLUE, cx, cy, r)
        innerOn = innerOf(C.RED, cx, cy, r)
        innerLock = innerOf(C.GOLD, cx, cy, r)
        // The mark is sized to 82% of the disc radius.
        prepareMark((r * 0.82f).toInt())
        // SRC_IN replaces the silhouette's colour with C.RED while keeping its alpha.
        ghost.colorFilter = PorterDuffColorFilter(C.RED, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Paints the liquid inside the mark into fillB. wy is the fill level (0 empty, 1 at the top,
     * 1.05 above it), wt is the wave phase in radians, wamp is the wave height at 900px width, and
     * acc is the sweep progress; outside 0..1 no sweep is drawn.
     */
    private fun renderMark(wy: Float, wt: Float, wamp: Float, acc: Float) {
        val bmp = fillB ?: return; val c = fillC ?: return; val mk = mask ?: return
        // repaint only when a rounded input changed
        val key = String.format(Locale.US, "%.3f:%.2f:%.1f:%.3f", wy, wt, wamp, acc)
        if (key == fillKey) return
        fillKey = key
        // Cleared to transparent, so areas left unpainted stay see-through.
        bmp.eraseColor(0)
        val bw = bmp.width.toFloat(); val bh = bmp.height.toFloat()
        val sfx = bw / 900f
        // The surface sits at (1 - wy) of the height: wy 0 puts it at the bottom, and wy 1.05
        // lifts it above the top so even wave troughs stay covered. Amplitude scales with bitmap
        // width.
        val mh = (1f - wy) * bh; val amp = wamp * sfx
        // one sine of 1.5 cycles across the whole width
        val path = Path().apply {
            // The shape starts and ends 10px below the bitmap, so the filled area always reaches
            // the bottom edge.
            moveTo(0f, 10 + bh); val n = 40
            for (i in 0..n) {
                val x = i / n.toFloat() * bw
                lineTo(x, sin((x / bw * 2 * PI.toFloat() * 1.5f + wt).toDouble()).toFloat() * amp + mh)
            }
            lineTo(bw, 10 + bh); close()
        }
        // The gradient runs top to bottom over the full bitmap height, whatever the current level.
        markFill.shader = LinearGradient(0f, 0f, 0f, bh, C.RED, C.ON2, Shader.TileMode.CLAMP)
        c.drawPath(path, markFill)
        // DST_IN keeps the fill only where the mask is opaque; it must run after the fill and
        // before the sweep.
        c.drawBitmap(mk, 0f, 0f, dstIn)
        // a soft light band crossing the fill while acc runs from 0 to 1
        if (acc > 0f && acc < 1f) {
            // The band centre runs from 300·sfx left of the bitmap to 300·sfx right of it. With a
            // band half-width of 160·sfx it is fully outside at acc 0 and at acc 1. SRC_ATOP then
            // lights only pixels the fill already covers.
            val ws = acc * (600f * sfx + bw) - 300f * sfx
            atop.shader = LinearGradient(ws - 160f * sfx, 0f, ws + 160f * sfx, bh,
                intArrayOf(0x00FFFFFF, 0xBFFFFFFF.toInt(), 0x00FFFFFF),
                null, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, bw, bh, atop)
        }
    }

    // the frame tick only runs while the window is visible
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Resetting lastFrame makes the first frame after reappearing use dt 0, so the rings don't
        // jump by the hidden time.
        if (visibility == VISIBLE) { lastFrame = 0L; invalidate() } else removeCallbacks(spin)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(spin); super.onDetachedFromWindow()
    }

    // --- math helpers -----------------------------------------------------
    private fun clamp(x: Float) = max(0f, min(1f, x))
    /**
     * Maps t linearly onto 0..1 over [a, b] and clamps. For example, segment(0.15, 0, 0.3) = 0.5.
     */
    private fun segment(t: Float, a: Float, b: Float) = clamp((t - a) / (b - a))
    private fun easeOut(x: Float): Float = 1f - (1f - x).pow(3)
    private fun easeInOut(x: Float) = if (x < 0.5f) 4 * x * x * x else 1f - (-2 * x + 2).pow(3) / 2f
    /**
     * An overshooting ease: it is 0 at x 0, rises above 1 before the end, and settles to exactly 1
     * at x 1.
     */
    private fun eback(x: Float): Float { val n = x - 1f; return 1f + (1f + 1.9f) * n.pow(3) + n.pow(2) * 1.9f }
    /**
     * A damped cosine approaching 1. With f 2 and d 5, x 1 gives 1 - e^-5 · cos(2π) ≈ 0.993.
     */
    private fun spring(x: Float, f: Float, d: Float): Float {
        if (x <= 0f) return 0f
        return 1f - exp(-d * x) * cos(f * PI.toFloat() * x)
    }

    // fill level while busy: eases toward 92% after a 0.3s delay
    private fun level(tb: Float): Float {
        // For example, tb 1.6 gives (1 - e^-1) · 0.92 ≈ 0.58.
        return (1f - exp(-max(0f, tb - 0.3f) / 1.3f)) * 0.92f
    }

    // blits a pre-rendered ring bitmap with alpha, rotation and scale
    private fun drawRing(c: Canvas, b: Bitmap, a: Float, rot: Float, cx: Float, cy: Float, sc: Float = 1f) {
        // Near-invisible layers are skipped entirely.
        if (a <= 0.003f) return
        bmpPaint.alpha = (255 * clamp(a)).toInt()
        // Rotation and scale pivot on the view centre, matching the full-view bitmap layout.
        c.save(); if (rot != 0f) c.rotate(rot, cx, cy); if (sc != 1f) c.scale(sc, sc, cx, cy)
        c.drawBitmap(b, 0f, 0f, bmpPaint); c.restore()
    }

    // the power glyph: arc plus top stem
    private fun power(c: Canvas, cx: Float, cy: Float, color: Int, a: Float, sc: Float) {
        if (a <= 0.003f) return
        icon.color = color; icon.alpha = (255 * clamp(a)).toInt(); icon.strokeWidth = 6 * density * sc
        val r = 30 * density * sc
        val oy = cy - 16 * density
        // A 300° arc starting at -60° leaves a 60° gap centred on the top, where the stem goes.
        c.drawArc(RectF(cx - r, oy - r, cx + r, oy + r), -60f, 300f, false, icon)
        // The stem spans the gap from just above the arc down toward its centre. The stroke and
        // radius scale with sc, while the centre oy stays fixed.
        c.drawLine(cx, oy - r - 4 * density * sc, cx, oy - 2 * density * sc, icon)
    }

    // the LOCKED glyph: a padlock
    private fun padlock(c: Canvas, cx: Float, cy: Float) {
        // Always fully opaque; the LOCKED look has no fade in or out.
        icon.color = C.GOLD_SOFT; icon.alpha = 255; icon.strokeWidth = 6 * density
        val oy = cy - 16 * density
        c.drawRoundRect(RectF(cx - 26 * density, oy - 6 * density, cx + 26 * density, oy + 32 * density),
            6 * density, 6 * density, icon)
        val p = Path()
        p.moveTo(cx - 15 * density, oy - 6 * density); p.lineTo(cx - 15 * density, oy - 18 * density)
        p.arcTo(RectF(cx - 15 * density, oy - 33 * density, cx + 15 * density, oy - 3 * density), 180f, 180f)
        p.lineTo(cx + 15 * density, oy - 6 * density)
        c.drawPath(p, icon)
    }

    // the brand mark: the fill bitmap, optionally over a red ghost of the silhouette
    private fun mark(c: Canvas, cx: Float, my: Float, sc: Float, a: Float, ghostA: Float) {
        val b = fillB ?: return
        val mk = mask ?: return
        // A zero alpha or a near-zero scale draws nothing.
        if (a <= 0.003f || sc <= 0.01f) return
        val s = b.width * sc; val sh = b.height * sc
        val dst = RectF(cx - s / 2, my - sh / 2, cx + s / 2, my + sh / 2)
        // The tinted silhouette goes under the fill, so the empty part of the mark still shows
        // faintly.
        if (ghostA > 0f) { ghost.alpha = (255 * ghostA * a).toInt(); c.drawBitmap(mk, null, dst, ghost) }
        bmpPaint.alpha = (255 * clamp(a)).toInt(); c.drawBitmap(b, null, dst, bmpPaint)
    }

    // --- frame ------------------------------------------------------------
    override fun onDraw(c: Canvas) {
        if (width == 0 || height == 0) return
        val cx = width / 2f; val cy = height / 2f
        // Leaves 22dp around the ring for its blurred glow.
        val r = min(cx, cy) - 22 * density
        // u scales fixed design sizes, such as ripple spread and shake distance, to the actual
        // radius.
        val u = r / 144f
        prepare(cx, cy, r)
        val t = now()
        // frame delta in seconds, capped at 0.1s
        val dt = if (lastFrame == 0L) 0f else min(0.1f, (t - lastFrame) / 1000f)
        lastFrame = t
        // The "on" ring turns at 72°/s, one turn per 5s, and the busy arcs at 200°/s.
        angle = (angle + dt * (360f / 5f)) % 360f
        arcAngle = (arcAngle + dt * 200f) % 360f
        val gy = cy - 16 * density

        var lvl = fillNow
        val rip = ArrayList<Pair<Float, Float>>() // shut-off ripples: radius, alpha
        // Seconds since replay() started, or 99 when no replay is set.
        var sw = since(switchAt)
        // a finished replay hands over to the plain ON animation
        val disp: S
        if (state == S.ON && switchAt != 0L && sw >= SW) {
            // Backdates onAt so the ON branch resumes from the end of the replay. Since onAt
            // equals switchAt + 1.8s, since(onAt) is sw - 1.8, near 0. onA then rises over 0.4s
            // while the fill eases from its current level to 1.05.
            onAt = switchAt + 1800L
            onFill0 = fillNow
            switchAt = 0L
            disp = S.ON
        } else disp = state

        val iconA: Float; val iconSc: Float; val labelA: Float; val ghostA: Float
        val onA: Float; val arcsA: Float; val overlayOn: Float; val offA: Float; val pulse: Float
        val pwrA: Float; val pwrSc: Float; val bodySc: Float; val lockA: Float
        val wave: Float; val acc: Float
        when {
            // busy, or a replayed switch-on: spinning arcs over a rising fill
            disp == S.BUSY || disp == S.ON && switchAt != 0L -> {
                val isOn = disp == S.ON
                // Plain BUSY times everything from busyAt instead of the replay clock.
                if (!isOn) sw = since(busyAt)
                val fromOn = isOn || busyFromOn
                // The arcs fade in over 0.3s. When coming from ON, the fill falls from 1.05 to 0
                // in that time. After that, BUSY follows level(sw), which starts at 0 at 0.3s. A
                // replay instead rises to 0.92 by 1.8s, for example sw 1.05 gives easeInOut(0.5) ·
                // 0.92 = 0.46.
                arcsA = segment(sw, 0f, 0.3f)
                if (fromOn) {
                    onA = 1f - arcsA; offA = 0f
                    pwrA = 0f; pwrSc = 1f
                    overlayOn = 1f
                } else {
                    // the power glyph shrinks away as the arcs come in
                    pwrA = 1f - segment(sw, 0f, 0.25f); pwrSc = 1f - segment(sw, 0f, 0.25f) * 0.5f
                    offA = 1f - arcsA; onA = 0f
                    overlayOn = arcsA
                }
                // Only a switch-on from OFF pops the mark in with an overshoot over 0.45s.
                iconSc = if (fromOn) 1f else eback(segment(sw, 0f, 0.45f))
                // coming from ON the fill first drains, then rises again
                lvl = if (fromOn && sw < 0.3f) (1f - easeInOut(arcsA)) * 1.05f
                    else if (!isOn) level(sw)
                    else easeInOut(segment(sw, 0.3f, SW)) * 0.92f
                wave = 16f
                // The faint red silhouette shows the empty part of the mark while it fills.
                iconA = 1f; labelA = 0.75f; bodySc = 1f; pulse = 0f; ghostA = 0.16f
                // A negative acc disables the light sweep in renderMark.
                lockA = 0f; acc = -1f
            }
            disp == S.ON -> {
                val onT = since(onAt)
                // The red ring fades in over 0.4s while the arcs fade out.
                onA = segment(onT, 0f, 0.4f)
                arcsA = 1f - onA
                lvl = lerp(onFill0, 1.05f, easeOut(onA))
                // The mark swells by up to 7% halfway through the fade-in, reaching 1.07 at onA
                // 0.5, and is back to 1 at the end.
                iconSc = 1f + sin(onA * PI.toFloat()) * 0.07f
                // The light sweep crosses the mark between 0.1s and 1.0s, only after a real
                // switch-on.
                acc = if (onAt == 0L) -1f else segment(onT, 0.1f, 1.0f)
                lockA = 0f; wave = 0f; ghostA = 0f; offA = 0f; pwrA = 0f; pulse = 0f
                bodySc = 1f; overlayOn = 1f; pwrSc = 1f; iconA = 1f; labelA = 1f
            }
            // shutting down: ripples leave the disc while the body dips and settles
            disp == S.OFF && offAt != 0L && since(offAt) < 1.3f -> {
                // This branch runs only for the first 1.3s after offAt; after that OFF falls
                // through to the static look.
                val offT = since(offAt)
                // 3 rings contracting onto the disc at staggered delays
                for (k in 0..2) {
                    // Ring k runs from k·0.18s to 0.7 + k·0.18s, so the last one ends at 1.06s.
                    // Its radius shrinks from r + 170u to r, and its alpha 1.8·pd·(1 - pd) peaks
                    // at 0.45 midway.
                    val pd = segment(offT, k * 0.18f, 0.7f + k * 0.18f)
                    if (pd > 0f && pd < 1f)
                        rip += (r + 170 * u * (1f - easeOut(pd))) to (0.6f * pd * (1f - pd) * 3f)
                }
                val gsc = segment(offT, 0f, 0.35f)
                val gfall = segment(offT, 0.35f, 1.3f)
                // The body shrinks to 92% over 0.35s, then springs back. Both formulas give 0.92
                // at 0.35s, so there is no jump, and at 1.3s it reaches ≈ 0.9995.
                bodySc = if (offT > 0.35f) spring(gfall, 2f, 5f) * 0.08f + 0.92f
                else 1f - gsc * 0.08f
                // The blue ring fades in between 0.3s and 0.7s while the ring shutdown started
                // from fades out.
                offA = segment(offT, 0.3f, 0.7f)
                if (offFrom == S.ON) {
                    onA = 1f - offA; arcsA = 0f
                } else {
                    arcsA = 1f - offA; onA = 0f
                }
                // The blue ring swells and fades once between 0.4s and 1.2s; drawRing adds half of
                // it to the blue ring and half to a 1.03× copy.
                pulse = 1.5f * offA * sin(PI.toFloat() * segment(offT, 0.4f, 1.2f))
                iconA = 1f - segment(offT, 0.25f, 0.65f) // mark out
                pwrA = 1f - iconA // power glyph in
                // The mark shrinks toward 60% of the body scale as it fades.
                iconSc = bodySc * (0.6f + 0.4f * iconA)
                overlayOn = 1f - offA
                pwrSc = 0.6f + 0.4f * pwrA
                lockA = 0f; wave = 0f; acc = -1f; labelA = 1f; ghostA = 0f
            }
            // Static; padlock and gold ring replace the power glyph and mark.
            disp == S.LOCKED -> {
                bodySc = 1f; lockA = 1f; wave = 0f; acc = -1f
                onA = 0f; ghostA = 0f; arcsA = 0f; overlayOn = 0f; offA = 0f; pwrA = 0f
                pwrSc = 1f; iconA = 0f; iconSc = 1f; labelA = 1f; pulse = 0f
            }
            else -> {
                // The static OFF look with an empty fill; it also covers OFF once the shutdown has
                // finished.
                bodySc = 1f; lockA = 0f; wave = 0f; acc = -1f
                lvl = 0f
                onA = 0f; ghostA = 0f; arcsA = 0f; overlayOn = 0f; offA = 1f; pwrA = 1f
                pwrSc = 1f; iconA = 0f; iconSc = 1f; labelA = 1f; pulse = 0f
            }
        }
        // Saved so the next state change or replay handover can continue from this level.
        fillNow = lvl

        // press feedback: a ring flash and a short horizontal shake
        val psi = since(pressAt)
        // The window starts 0.05s before the press, so the flash has already begun on the first
        // frame.
        val ex = segment(psi, -0.05f, 0.9f)
        // Rises and falls within the first ≈ 0.45 of the window, since ex · 2.2 reaches 1 at ex ≈
        // 0.45. It then stays at 0 until the window ends.
        val exhale = if (ex > 0f && ex < 1f) sin(min(1f, ex * 2.2f) * PI.toFloat()) * (1f - ex * 0.3f) else 0f
        val eb = segment(psi, 0f, 0.3f)
        // 4.5 sine cycles over 0.3s, peaking at 2.4u and decaying linearly to zero.
        val shake = if (eb > 0f && eb < 1f) (1f - eb) *
            (sin(eb * PI.toFloat() * 9) * 2.4f * u) else 0f

        // --- draw, back to front ------------------------------------------
        c.save()
        // Shake and body scale apply to the disc and rings only; the glyphs get the shake in their
        // own save block.
        if (shake != 0f) c.translate(shake, 0f)
        if (bodySc != 1f) c.scale(bodySc, bodySc, cx, cy)
        // In the unlocked states the red disc is blended over the blue one by overlayOn.
        if (lockA > 0f) disc(c, cx, cy, r, innerLock, 1f)
        else {
            disc(c, cx, cy, r, innerOff, 1f)
            disc(c, cx, cy, r, innerOn, overlayOn)
        }
        for ((sr, a) in rip) {
            line.strokeWidth = 3f * u; line.color = C.ON2; line.alpha = (255 * clamp(a)).toInt()
            c.drawCircle(cx, cy, sr, line)
        }
        // The ring that shutdown fades in, brightened by half the pulse.
        drawRing(c, ringBmp("off", cx, cy, r), offA + pulse * 0.5f, 0f, cx, cy)
        if (pulse > 0f) drawRing(c, ringBmp("off", cx, cy, r), pulse * 0.5f, 0f, cx, cy, 1.03f)
        // Rotated by angle, so the sweep gradient appears to spin.
        drawRing(c, ringBmp("on", cx, cy, r), onA, angle, cx, cy)
        drawRing(c, ringBmp("arcs", cx, cy, r), arcsA, arcAngle, cx, cy)
        if (lockA > 0f) drawRing(c, ringBmp("lock", cx, cy, r), 1f, 0f, cx, cy)
        if (exhale > 0f) {
            // The flash uses the ring of the state shown, rotated like that ring, plus a 1.125×
            // copy at 60% strength.
            val ec = if (disp == S.BUSY) "arcs" else if (disp == S.ON) "on" else if (disp == S.LOCKED) "lock" else "off"
            drawRing(c, ringBmp(ec, cx, cy, r), exhale, if (ec == "on") angle else if (ec == "arcs") arcAngle else 0f, cx, cy)
            drawRing(c, ringBmp(ec, cx, cy, r), exhale * 0.6f, if (ec == "on") angle else if (ec == "arcs") arcAngle else 0f, cx, cy, 1.125f)
            line.strokeWidth = (4 * exhale + 4.5f) * u
            line.color = if (disp == S.ON) C.ON2 else if (disp == S.LOCKED) C.GOLD else C.BLUE_SOFT
            line.alpha = (216.75f * exhale).toInt()
            c.drawCircle(cx, cy, r, line)
        }
        c.restore()

        // glyphs and label: shaken but not scaled with the body
        c.save()
        if (shake != 0f) c.translate(shake, 0f)
        if (lockA > 0f) padlock(c, cx, cy)
        else {
            power(c, cx, cy, C.BLUE_SOFT, pwrA, pwrSc)
            if (iconA > 0f) {
                // The wave phase moves at 6 rad/s, taken from uptime modulo 100s. A static fill
                // uses phase 0, so its key stays the same and no repaint happens.
                renderMark(lvl, if (wave > 0f) t % 100000 / 1000f * 6 else 0f, wave, acc)
                mark(c, cx, gy, iconSc, iconA, ghostA)
            }
        }
        val labelColor = when (disp) { S.ON -> C.ON_ICON; S.LOCKED -> C.GOLD_SOFT; else -> C.BLUE_SOFT }
        text.color = labelColor
        text.alpha = (255 * labelA).toInt()
        text.textSize = 15 * density
        // The canvas is not scaled here, so the label's offset is scaled by hand to follow the
        // body.
        c.drawText(label, cx, cy + 50 * density * bodySc, text)
        c.restore()

        // keep the frame tick alive only while something still moves
        val anim = disp == S.ON || disp == S.BUSY || switchAt != 0L || offAt != 0L && since(offAt) < 1.3f ||
            psi < 1.0f || since(onAt) < 1.1f
        // ON always counts as moving because its ring rotates; OFF and LOCKED go idle after their
        // short clocks run out.
        if (anim) {
            // The short-lived effects use a 16ms delay, while plain ON rotation uses 33ms.
            val fast = disp == S.BUSY || switchAt != 0L || since(offAt) < 1.3f || psi < 1.0f || since(onAt) < 1.1f
            // Removing first keeps at most one pending tick, however many times onDraw runs.
            removeCallbacks(spin)
            postDelayed(spin, if (fast) 16L else 33L)
        } else lastFrame = 0
    }

    /**
     * A faded-out layer draws nothing, so a sh of null is never painted.
     */
    private fun disc(c: Canvas, cx: Float, cy: Float, r: Float, sh: Shader?, a: Float) {
        if (a <= 0.003f) return
        fill.shader = sh; fill.alpha = (255 * clamp(a)).toInt()
        c.drawCircle(cx, cy, r, fill)
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private fun lerp(a: Float, b: Float, k: Float) = a + (b - a) * k

    /**
     * Ring rotations in degrees, kept below 360 and advanced by the frame delta in onDraw.
     */
    private var angle = 0f
    private var arcAngle = 0f
    /**
     * Uptime of the previous frame; 0 makes the next frame's delta 0.
     */
    private var lastFrame = 0L
    // self-posted frame tick while something animates
    private val spin = Runnable { if (isShown) invalidate() }
}

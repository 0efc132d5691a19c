package io.dordetia.lapdog.start

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.dordetia.lapdog.standin.FirmwareFeedServer
import io.dordetia.lapdog.standin.TimerStandIn
import io.dordetia.lapdog.standin.UpdateFeedServer
import io.dordetia.lapdog.standin.WebsiteServer
import io.dordetia.lapdog.ui.MainActivity
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.math.abs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The phone, under Robolectric: launches MainActivity pointed at the stand-in servers, plays the
 * part of Android that Robolectric leaves to its caller (permissions, services, WorkManager, time)
 * and runs steps, printing what the screen shows after each. [debuggable]: the app runs as a debug
 * build, the only kind that takes the launch extras.
 */
class Phone(private val debuggable: Boolean = true, private val out: (String) -> Unit = ::println) {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val roots = mutableListOf<ViewRootForTest>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val logsSeen = mutableMapOf<String, Int>()
    private lateinit var firmware: FirmwareFeedServer
    private lateinit var updates: UpdateFeedServer
    private lateinit var site: WebsiteServer
    private lateinit var timer: TimerStandIn
    private lateinit var activity: ActivityController<MainActivity>
    private var shown = false
    private var downAt = 0L
    private var startId = 0
    // The text-to-speech engine: -Dtts=none (no engine), novoice (no voice for the language), else ready.
    private val tts = System.getProperty("tts") ?: "ready"
    private var ttsAnswered: TextToSpeech? = null

    fun launch() {
        firmware = FirmwareFeedServer(); updates = UpdateFeedServer(); site = WebsiteServer()
        out("site pairing code: ${site.code}")
        timer = TimerStandIn(app, out)
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Frames come at 60 Hz as time passes, not all at once (animations take their time).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        if (tts == "ready") ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("firmware_base", firmware.base)
            .putExtra("sync_base", site.base)
            .putExtra("updates_base", updates.base)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shown = true
        advance(1200)
    }

    /** Runs one step line; prints the step, what it does, then the screen. */
    fun step(line: String) {
        val s = line.trim()
        if (s.isEmpty() || s.startsWith("#")) return
        out("> $s")
        val verb = s.substringBefore(' ')
        val arg = s.substringAfter(' ', "").trim()
        try {
            when (verb) {
                "tap" -> find(arg)?.let { (r, n) -> press(r, n, 50); advance(300) }
                "longpress" -> find(arg)?.let { (r, n) -> press(r, n, ViewConfiguration.getLongPressTimeout() + 200L); advance(300) }
                // HoldButton fills over 1000 ms (holdGesture's holdMs).
                "hold" -> find(arg)?.let { (r, n) -> press(r, n, 1300); advance(300) }
                "type" -> type(arg)
                "swipe" -> find(arg)?.let { (r, n) -> swipe(r, n); advance(500) }
                "drag" -> find(arg.substringBeforeLast(' '))?.let { (r, n) -> swipe(r, n, 0f, arg.substringAfterLast(' ').toFloat()); advance(500) }
                "back" -> { activity.get().onBackPressedDispatcher.onBackPressed(); advance(300) }
                "home" -> { activity.pause().stop(); shown = false; advance(300) }
                "open" -> { activity.restart().resume(); shown = true; advance(300) }
                "wait" -> { runWork(false); advance((arg.toDouble() * 1000).toLong()); runWork(false) }
                "screen" -> {}
                "shot" -> shot(arg.ifEmpty { "shot.png" })
                "notifications" -> notifications()
                "files" -> (File(app.filesDir, arg).list()?.sorted()?.ifEmpty { null } ?: listOf("(none)")).forEach { out("  file: $arg/$it") }
                "work" -> { runWork(true); advance(300) }
                "plug" -> { timer.plug(); advance(300) }
                "unplug" -> { timer.unplug(); advance(300) }
                "pass" -> { timer.pass(arg.toLongOrNull()); advance(300) }
                "boot" -> { timer.boot(); advance(300) }
                "ble" -> { timer.ble(arg == "on"); advance(300) }
                "site" -> when (arg) {
                    "code" -> out("  site pairing code: ${site.code}")
                    "revoke" -> { site.revokeAll(); out("  site: all tokens revoked") }
                    "races" -> site.races().ifEmpty { listOf("(none)") }.forEach { out("  race: $it") }
                    else -> out("  ! unknown: site $arg")
                }
                else -> out("  ! unknown step: $verb")
            }
        } catch (e: Throwable) {
            // The app's own crash too: said with where it happened, and the run goes on.
            out("  ! $s failed: $e" + (e.stackTrace.firstOrNull { "lapdog" in it.className }?.let { " at $it" } ?: ""))
        }
        printScreen()
    }

    /** The visible texts, in order: texts, "text field" values, [descriptions], [on]/[off], "(disabled)". */
    fun screen(): List<String> {
        if (!shown) return listOf("(the app is in the background)")
        return nodes().mapNotNull { (_, n) ->
            label(n)?.let { l -> if (generateSequence(n) { it.parent }.any { SemanticsProperties.Disabled in it.config }) "$l (disabled)" else l }
        }
    }

    fun close() {
        for (c in services.values) c.destroy()
        services.clear()
        if (!activity.get().isDestroyed) { if (shown) activity.pause(); activity.stop().destroy() }
        ViewRootForTest.onViewCreatedCallback = null
        timer.close(); firmware.stop(); updates.stop(); site.stop()
        // Runs what is still posted (Compose's frame and dispatch callbacks): left pending, they
        // would keep the next launch in the same JVM from ever getting a frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    // ─── Time, services, work, what the app does outside its screen ─────────

    /** Lets [ms] pass, in real time too (the app's coroutines run on real threads). */
    private fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val d = minOf(100L, left)
            Thread.sleep(d)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
            left -= d
            poll()
        }
    }

    private fun poll() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedService ?: break
            val name = i.component?.className ?: continue
            val c = services[name] ?: run {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name) as Class<out Service>
                Robolectric.buildService(cls, i).create().also { services[name] = it; out("  ~ service started: ${cls.simpleName}") }
            }
            c.withIntent(i).startCommand(0, ++startId)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            services.remove(i.component?.className)?.let { it.destroy(); out("  ~ service stopped: ${it.get().javaClass.simpleName}") }
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            services.remove(it.key); it.value.destroy(); out("  ~ service stopped itself: ${it.value.get().javaClass.simpleName}")
        }
        // The engine answers the app's binding, as a phone's does once it has started.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== ttsAnswered }?.let {
            ttsAnswered = it
            shadowOf(it).onInitListener.onInit(if (tts == "none") TextToSpeech.ERROR else TextToSpeech.SUCCESS)
        }
        for (l in newLogs("Voice")) out("  ~ says: ${l.msg}")
        for (l in newLogs("LapSounds")) out("  ~ sound: ${l.msg}")
        while (true) {
            val i = sa.nextStartedActivity ?: break
            if (i.component?.packageName == app.packageName) continue
            val inner = if (i.action == Intent.ACTION_CHOOSER) i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: i else i
            out("  ~ intent: ${i.action}" + (if (inner !== i) " of ${inner.action}" else "") +
                (inner.data?.let { " $it" } ?: "") + (inner.getStringExtra(Intent.EXTRA_TEXT)?.let { " text: $it" } ?: ""))
        }
    }

    private fun newLogs(tag: String): List<ShadowLog.LogItem> {
        val all = ShadowLog.getLogsForTag(tag)
        val seen = logsSeen[tag] ?: 0
        logsSeen[tag] = all.size
        return all.drop(seen)
    }

    /** Runs enqueued work with its constraints met: all of it, or (on wait) what is due. */
    private fun runWork(all: Boolean) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app) ?: return
        val now = System.currentTimeMillis()
        val infos = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        for (w in infos) {
            if (!all && w.nextScheduleTimeMillis > now) continue
            out("  ~ work: ${w.tags.firstOrNull { '.' in it }?.substringAfterLast('.') ?: w.id}")
            driver.setAllConstraintsMet(w.id)
            if (w.initialDelayMillis > 0) driver.setInitialDelayMet(w.id)
            if (w.periodicityInfo != null) driver.setPeriodDelayMet(w.id)
        }
    }

    private fun notifications() {
        val nm = app.getSystemService(NotificationManager::class.java)
        val list = shadowOf(nm).allNotifications
        if (list.isEmpty()) out("  (no notifications)")
        for (n in list) out("  notification: ${n.extras.getCharSequence("android.title")} · ${n.extras.getCharSequence("android.text")}")
    }

    // ─── The screen ──────────────────────────────────────────────────────────

    /**
     * The semantics nodes that show on the screen: inside the window, with ink drawn there, and not
     * under a later layer with a background (the splash over the idle screen).
     */
    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> {
        val list = mutableListOf<Pair<ViewRootForTest, SemanticsNode>>()
        for (r in roots.filter { it.view.isAttachedToWindow }) {
            r.measureAndLayoutForTest()
            val bmp = draw(r.view.rootView)
            val all = tree(r)
            val layers = all.map { n -> chain(n.layoutInfo).filter { l -> l.getModifierInfo().any { it.modifier.javaClass.simpleName == "BackgroundElement" } } }
            all.forEachIndexed { i, n ->
                val b = n.boundsInWindow
                val mine = chain(n.layoutInfo).toSet()
                val covered = (i + 1 until all.size).any { j ->
                    layers[j].any { l -> l !in mine && l.coordinates.boundsInWindow().let { it.contains(b.topLeft) && it.contains(b.bottomRight - Offset(1f, 1f)) } }
                }
                if (!covered && inked(bmp, b)) list += r to n
            }
        }
        return list
    }

    private fun tree(r: ViewRootForTest): List<SemanticsNode> = mutableListOf<SemanticsNode>().also { l ->
        fun walk(n: SemanticsNode) { l += n; n.children.forEach(::walk) }
        walk(r.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun chain(l: LayoutInfo): List<LayoutInfo> = generateSequence(l) { it.parentInfo }.toList()

    private fun draw(v: View): Bitmap =
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** Whether [b] inside the bitmap holds more than one colour: something is drawn there. */
    private fun inked(bmp: Bitmap, b: Rect): Boolean {
        val l = b.left.toInt().coerceAtLeast(0); val t = b.top.toInt().coerceAtLeast(0)
        val w = b.right.toInt().coerceAtMost(bmp.width) - l; val h = b.bottom.toInt().coerceAtMost(bmp.height) - t
        if (w <= 0 || h <= 0) return false
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, l, t, w, h) }
        return px.any { p -> (0..16 step 8).any { s -> abs((p shr s and 255) - (px[0] shr s and 255)) > 24 } }
    }

    private fun label(n: SemanticsNode): String? {
        val c = n.config
        c.getOrNull(SemanticsProperties.EditableText)?.let { return "\"$it\"" }
        c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() }?.let { return it }
        c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { return "[$it]" }
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { return if (it == ToggleableState.On) "[on]" else "[off]" }
        return null
    }

    private fun printScreen() = screen().forEach { out("  | $it") }

    /**
     * The node showing [text] in the top window (a dialog takes the touches): exact, any case, a
     * part. One further down a scrolling page is scrolled to first, as a person would.
     */
    private fun find(text: String, scroll: Boolean = true): Pair<ViewRootForTest, SemanticsNode>? {
        if (!shown) { out("  ! the app is in the background"); return null }
        val all = nodes().map { (r, n) -> Triple(r, n, label(n)?.trim('"', '[', ']')) }
        val top = roots.lastOrNull { it.view.isAttachedToWindow }
        // A part of a text in the top window only when no window shows the whole text.
        val hit = pick(text, all.filter { it.first == top }, pick(text, all, false) == null)
        if (hit == null && scroll && top != null) {
            val n = pick(text, tree(top).map { Triple(top, it, label(it)?.trim('"', '[', ']')) })?.second
            var p = n?.parent
            while (p != null && SemanticsActions.ScrollBy !in p.config) p = p.parent
            if (n != null && p != null) {
                p.config[SemanticsActions.ScrollBy].action?.invoke(0f, n.positionInWindow.y + n.size.height / 2 - p.boundsInWindow.center.y)
                advance(1000)   // the scroll animates; a touch while it runs only stops it
                return find(text, false)
            }
        }
        if (hit == null) out(if (pick(text, all) != null) "  ! \"$text\" is under a dialog" else "  ! no \"$text\" on the screen")
        else if (hit.third != text) out("  (\"${hit.third}\")")
        return hit?.let { it.first to it.second }
    }

    private fun pick(text: String, l: List<Triple<ViewRootForTest, SemanticsNode, String?>>, part: Boolean = true) = l.firstOrNull { it.third == text }
        ?: l.firstOrNull { it.third.equals(text, true) } ?: l.firstOrNull { part && it.third?.contains(text, true) == true }

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downAt = now
        val e = MotionEvent.obtain(downAt, now, action, x, y, 0)
        e.source = InputDevice.SOURCE_TOUCHSCREEN
        v.dispatchTouchEvent(e)
        e.recycle()
    }

    private fun press(r: ViewRootForTest, n: SemanticsNode, ms: Long) {
        val p = n.boundsInRoot.center
        touch(r.view, MotionEvent.ACTION_DOWN, p.x, p.y)
        advance(ms)
        touch(r.view, MotionEvent.ACTION_UP, p.x, p.y)
    }

    /** Drags from the text's centre by (dx, dy), leftwards by 70% of the window when not given, over 300 ms. */
    private fun swipe(r: ViewRootForTest, n: SemanticsNode, dx: Float = -r.view.width * 0.7f, dy: Float = 0f) {
        val p = n.boundsInRoot.center
        touch(r.view, MotionEvent.ACTION_DOWN, p.x, p.y)
        for (i in 1..10) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            touch(r.view, MotionEvent.ACTION_MOVE, p.x + dx * i / 10, p.y + dy * i / 10)
        }
        touch(r.view, MotionEvent.ACTION_UP, p.x + dx, p.y + dy)
    }

    /** type LABEL TEXT: LABEL may be quoted; else the longest leading words naming a field. */
    private fun type(arg: String) {
        val (label, text) = if (arg.startsWith("\"")) arg.drop(1).substringBefore('"') to arg.drop(1).substringAfter('"').trim()
        else {
            val words = arg.split(' ')
            val texts = screen().map { it.trim('"') }
            val k = (words.size - 1 downTo 1).firstOrNull { k -> words.take(k).joinToString(" ").let { l -> texts.any { it.equals(l, true) } } } ?: 1
            words.take(k).joinToString(" ") to words.drop(k).joinToString(" ")
        }
        val (r, n) = find(label) ?: return
        // The field is the node itself, an ancestor (its label inside) or the next field after it.
        var f: SemanticsNode? = n
        while (f != null && SemanticsActions.SetText !in f.config) f = f.parent
        if (f == null) f = nodes().map { it.second }.dropWhile { it.id != n.id }.firstOrNull { SemanticsActions.SetText in it.config }
        if (f == null) { out("  ! \"$label\" is not a text field"); return }
        f.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        f.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        advance(300)
    }

    private fun shot(name: String) {
        val file = if ('/' in name) File(name) else File(System.getProperty("robolectric.screenshot.dir") ?: "target/screenshots", name)
        val root = activity.get().window.decorView.rootView
        val bmp = draw(root)
        val canvas = Canvas(bmp)
        // Dialogs and popups are windows of their own, drawn over it as the phone places them:
        // a dialog centred over a dimmed screen, a popup at its x, y.
        for (r in roots.filter { it.view.isAttachedToWindow && it.view.rootView !== root }) {
            val v = r.view.rootView
            val lp = v.layoutParams as WindowManager.LayoutParams
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save()
            if (lp.gravity == Gravity.CENTER) canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
            else canvas.translate(lp.x.toFloat(), lp.y.toFloat())
            v.draw(canvas); canvas.restore()
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out("  screenshot: ${file.path} (${bmp.width}x${bmp.height})")
    }
}

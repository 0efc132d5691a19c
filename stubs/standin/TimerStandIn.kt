// Stands in for the timer device: the lap timer by the race gate, plugged in over USB (a CDC-ACM
// serial port under Robolectric's USB shadows, see ShadowTimerConnection) and advertising frames
// over BLE. It speaks the line protocol of protocol/TimerLine.kt, arms and disarms, turns the
// passes it is told about into LapFrames, runs the race stages, streams RSSI, calibrates through
// CalibrationStandIn and takes firmware through its ROM loader (EspRomStandIn).
package io.dordetia.lapdog.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import io.dordetia.lapdog.protocol.Channels
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.protocol.LapFrame.Stage
import io.dordetia.lapdog.protocol.TimerSettings
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf

class TimerStandIn(private val context: Context, private val log: (String) -> Unit = {}) {
    private val exec = Executors.newSingleThreadScheduledExecutor { Thread(it, "timer").apply { isDaemon = true } }
    private val t0 = System.currentTimeMillis()
    private val set = defaults()
    private val cal = CalibrationStandIn { k, v -> synchronized(this) { if (k in set) set[k] = v; usb("S:$k=$v") } }
    private var plugged = false
    private var hostOpen = false      // a connection has claimed the port
    private var rx = ByteArray(0)     // bytes waiting for the app's reads
    private val line = StringBuilder()
    private var rom: EspRomStandIn? = null
    private var enLow = false; private var lastDtr = false; private var download = false
    private var adv = false; private var rssi = false; private var peak = 0f; private var ticks = 0
    private var seq = 0; private var run = 0
    private var stage = Stage.IDLE; private var race = false; private var heat = 0
    private var laps = 0; private var ignored = 0; private var best = 0L; private var raceMs = 0L
    private var shot = false; private var goAt = 0L; private var lapLimit = 0; private var timeS = 0

    /** Bumped on every plug and unplug: connections opened before it are dead. */
    @Volatile internal var epoch = 0
        private set

    init { exec.scheduleAtFixedRate(::tick, 100, 100, MILLISECONDS) }

    private val device: UsbDevice by lazy {
        val ctl = UsbInterface(0, 0, "CDC control", 2, 2, 1).apply { setEndpoints(arrayOf(UsbEndpoint(0x81, 3, 16, 10))) }
        val data = UsbInterface(1, 0, "CDC data", 10, 0, 0)
            .apply { setEndpoints(arrayOf(UsbEndpoint(0x82, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0))) }
        val conf = UsbConfiguration(1, "timer", 0x80, 50).apply { setInterfaces(arrayOf(ctl, data)) }
        UsbDevice.Builder("/dev/bus/usb/001/002", 0x303A, 0x1001, 0xEF, 2, 1, "LapDog", "Lap timer", "1.0",
            arrayOf(conf), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
    }
    private val usbShadow get() = shadowOf(context.getSystemService(UsbManager::class.java))

    @Synchronized fun plug() {
        if (plugged) return
        plugged = true; epoch++; current = this
        usbShadow.addOrUpdateUsbDevice(device, true)
    }

    @Synchronized fun unplug() {
        if (!plugged) return
        plugged = false; epoch++; hostOpen = false; rx = ByteArray(0); line.clear()
        (this as Object).notifyAll()
        usbShadow.removeUsbDevice(device)
    }

    /** The gate sees a pass: a lap of [ms] ms. */
    @Synchronized fun pass(ms: Long?) {
        val t = ms ?: 30_000L
        peak = 28f
        cal.onPass()
        when {
            stage == Stage.PRACTICE || stage == Stage.RACING && shot -> lap(t)
            stage == Stage.RACING -> {
                shot = true; raceMs = SystemClock.elapsedRealtime() - goAt
                send { LapFrame.Lap(it, 0, 0, 0, raceMs) }
                log("timer: holeshot ${sec(raceMs)}")
            }
            else -> log("timer: pass (${stage.name.lowercase()})")
        }
    }

    /** A long press of the BOOT button: arms practice when idle, disarms when armed. */
    @Synchronized fun boot() = if (stage == Stage.IDLE) arm(false, 0, 0) else disarm()

    @Synchronized fun ble(on: Boolean) { adv = on }

    fun close() { exec.shutdownNow(); unplug(); if (current == this) current = null }

    // ── USB side, called by ShadowTimerConnection ──

    @Synchronized internal fun claim(ep: Int): Boolean {
        if (ep != epoch) return false
        hostOpen = true; rx = ByteArray(0); line.clear()
        return true
    }

    @Synchronized internal fun release(ep: Int) { if (ep == epoch) { hostOpen = false; rx = ByteArray(0) } }

    /** A control transfer; only SET_CONTROL_LINE_STATE (DTR bit 0, RTS bit 1) does anything. */
    @Synchronized internal fun control(ep: Int, type: Int, req: Int, value: Int): Boolean {
        if (ep != epoch) return false
        // Other class requests, such as the CDC SET_LINE_CODING that carries the baud rate, return
        // true here and change nothing, whereas a CDC-ACM device applies the line coding it is
        // sent.
        if (type == 0x21 && req == 0x22) lines(value and 1 != 0, value and 2 != 0)
        return true
    }

    @Synchronized internal fun write(ep: Int, b: ByteArray): Int {
        if (ep != epoch) return -1
        if (rom == null && line.isEmpty() && b.firstOrNull() == 0xC0.toByte()) bootloader()
        // The flash takes in about 50 KB a second, so a write's progress can be seen.
        rom?.let { val had = it.flash.size; out(it.input(b)); Thread.sleep((it.flash.size - had) / 50L); return b.size }
        for (x in b) {
            val c = (x.toInt() and 0xFF).toChar()
            if (c != '\n') { line.append(c); continue }
            val cmd = line.toString().trim(); line.clear()
            if (cmd.substringBefore(' ') in LOGGED) log("timer: < $cmd")
            val err = command(cmd)
            usb(if (err == null) "OK" else "ERR $err")
            if (err != null) log("timer: ERR $err")
        }
        return b.size
    }

    /** Reads what the timer sent; -1 on timeout or once unplugged, as Android's bulkTransfer. */
    @Synchronized internal fun read(ep: Int, buf: ByteArray, off: Int, len: Int, timeoutMs: Int): Int {
        // A timeout of 0 or less waits at most 60 s here, while Android's bulkTransfer takes 0 as
        // no timeout and waits until data arrives.
        val end = System.currentTimeMillis() + if (timeoutMs > 0) timeoutMs else 60_000
        while (rx.isEmpty()) {
            val left = end - System.currentTimeMillis()
            if (ep != epoch) return -1
            // No data in time: 0, not -1, since Robolectric's clock may jump ahead of the real wait.
            if (left <= 0) return 0
            (this as Object).wait(left)
        }
        if (ep != epoch) return -1
        val n = minOf(len, rx.size)
        rx.copyInto(buf, off, 0, n); rx = rx.copyOfRange(n, rx.size)
        return n
    }

    private fun out(b: ByteArray) { if (hostOpen && b.isNotEmpty()) { rx += b; (this as Object).notifyAll() } }

    private fun usb(s: String) { if (rom == null) out("$s\n".toByteArray(Charsets.ISO_8859_1)) }

    // ── Commands ──

    private fun command(cmd: String): String? {
        val w = cmd.split(' ')
        val n = w.lastOrNull()?.toIntOrNull() ?: -1
        return when (w[0]) {
            "get" -> {
                set.forEach { (k, v) -> usb("S:$k=$v") }
                cal.settings().forEach { (k, v) -> usb("S:$k=$v") }
                null
            }
            "set" -> setting(w.getOrElse(1) { "" }, cmd.split(' ', limit = 3).getOrElse(2) { "" })
            "save" -> null
            "arm" -> when {
                stage != Stage.IDLE -> "already armed"
                cmd == "arm practice" -> arm(false, 0, 0).let { null }
                cmd == "arm race laps $n" && n in 1..255 -> arm(true, n, 0).let { null }
                cmd == "arm race time $n" && n in 1..65535 -> arm(true, 0, n).let { null }
                else -> "bad value"
            }
            "disarm" -> disarm().let { null }
            "restart" -> if (race && stage != Stage.IDLE) arm(true, lapLimit, timeS, heat).let { null } else "not racing"
            "heat" -> if (cmd == "heat next" && stage != Stage.IDLE) {
                val r = race; disarm(); arm(r, lapLimit, timeS); null
            } else "not armed"
            "rssi" -> { rssi = cmd == "rssi on"; null }
            "cal" -> cal.command(cmd.substringAfter(' ', ""))
            else -> "unknown command"
        }
    }

    private fun setting(k: String, v: String): String? {
        if (k !in set || k in READ_ONLY) return "unknown key"
        val f = v.toFloatOrNull() ?: -1f
        val i = v.toIntOrNull() ?: -1
        val ok = when (k) {
            "chan" -> Channels.freqOf(v) != null
            "freq" -> i in 5000..6100
            "enter" -> f in 0f..60f && f > set["exit"]!!.toFloat()
            "exit" -> f in 0f..60f && f < set["enter"]!!.toFloat()
            "alpha" -> f in 0.01f..1f
            "minlap" -> i in TimerSettings.MIN_LAP_RANGE_MS
            "maxpeak" -> i in 100..10_000
            "heat" -> i in 1..65535
            "race.laps" -> i in 1..99
            "race.time" -> i in 10..5999
            "mode" -> v == "practice" || v == "race"
            "race.limit" -> v == "laps" || v == "time"
            "phrase" -> v.length <= 64
            "event" -> v.length <= TimerSettings.EVENT_MAX
            "prefix" -> v.length <= TimerSettings.PREFIX_MAX
            "text.stage", "text.go", "text.finish" -> v.length <= TimerSettings.MSG_MAX
            else -> v == "on" || v == "off"
        }
        if (!ok) return "bad value"
        set[k] = when (k) { "enter", "exit" -> f1(f); "alpha" -> f2(f); else -> v }
        if (k == "chan") set["freq"] = "${Channels.freqOf(v)}"
        if (k == "freq") set["chan"] = ""
        for (key in if (k == "chan" || k == "freq") listOf("chan", "freq") else listOf(k)) usb("S:$key=${set[key]}")
        return null
    }

    // ── Sessions ──

    private fun arm(r: Boolean, lim: Int, secs: Int, h: Int = set["heat"]!!.toInt()) {
        race = r; heat = h; lapLimit = lim; timeS = secs; run++
        laps = 0; ignored = 0; best = 0; raceMs = 0; shot = false
        stage = if (r) Stage.STAGING else Stage.PRACTICE
        set["heat"] = "${h + 1}"; set["state"] = if (r) "race" else "practice"
        cal.onArmed()
        send { LapFrame.Armed(it, 0, mode(), h, lim, secs) }
        log("timer: armed ${set["state"]} heat $h" + if (r) if (lim > 0) ", $lim laps" else ", $secs s" else "")
        if (!r) return
        send { LapFrame.Race(it, 0, Stage.STAGING, 0) }
        text(LapFrame.SLOT_OSD_CLEAR, "")
        if (on("msg.event")) text(LapFrame.SLOT_EVENT, set["event"]!!)
        if (on("msg.heat")) text(LapFrame.SLOT_HEAT_PREFIX, set["prefix"]!!)
        if (on("msg.start")) text(5, set["text.stage"]!!)
        val token = run
        val hold = if (on("race.hold")) Random.nextLong(1000, 3001) else 2000L
        exec.schedule(Runnable { go(token) }, hold, MILLISECONDS)
    }

    @Synchronized private fun go(token: Int) {
        if (token != run || stage != Stage.STAGING) return
        // Race times run on the phone's clock (Robolectric's), which the app reads too.
        stage = Stage.RACING; goAt = SystemClock.elapsedRealtime()
        send { LapFrame.Race(it, 0, Stage.RACING, 0) }
        if (on("msg.start")) text(5, set["text.go"]!!)
        log("timer: GO")
    }

    private fun lap(t: Long) {
        if (t < set["minlap"]!!.toInt()) {
            ignored++
            send { LapFrame.Ignored(it, 0, LapFrame.Reason.TOO_SOON, t, ignored) }
            log("timer: pass ignored, ${sec(t)} too soon ($ignored this heat)")
            return
        }
        laps++; raceMs += t
        val isBest = best == 0L || t < best
        if (isBest) best = t
        val last = race && (lapLimit in 1..laps || timeS > 0 && raceMs >= timeS * 1000L)
        val flags = (if (isBest) LapFrame.FLAG_BEST else 0) or (if (last) LapFrame.FLAG_FINAL else 0)
        send { LapFrame.Lap(it, 0, laps, flags, t) }
        log("timer: lap $laps ${sec(t)}" + if (last) " (final)" else "")
        if (!last) return
        stage = Stage.FINISHED
        send { LapFrame.Race(it, 0, Stage.FINISHED, raceMs) }
        if (on("msg.start")) text(5, set["text.finish"]!!)
        log("timer: finished ${sec(raceMs)}")
    }

    private fun disarm() {
        if (stage == Stage.IDLE) return
        send { LapFrame.Disarmed(it, 0, heat, laps, ignored) }
        stage = Stage.IDLE; set["state"] = "idle"; run++
        log("timer: disarmed heat $heat, $laps laps")
    }

    // ── Frames ──

    private fun mode() = if (race && stage != Stage.IDLE) LapFrame.Mode.RACE else LapFrame.Mode.PRACTICE

    /** One frame to the app: a line over USB, and an advertisement while BLE is on. */
    private fun send(frame: (Int) -> LapFrame) {
        val ble = adv && on("ble")
        if (rom != null || !hostOpen && !ble) return
        val f = frame(seq++ and 0xFF)
        usb("F:" + LapFrame.toHex(f))
        if (ble) advertise(LapFrame.encode(f))
    }

    private fun text(slot: Int, s: String) {
        val parts = s.chunked(LapFrame.MAX_TEXT_CHUNK).ifEmpty { listOf("") }.take(15)
        parts.forEachIndexed { i, p -> send { LapFrame.Text(it, 0, slot, i, parts.size, p) } }
    }

    /**
     * Delivers [frame] as manufacturer data to every running scan, off the stand-in's lock; twice,
     * as an advertiser repeats itself.
     */
    private fun advertise(frame: ByteArray) = exec.execute {
        val id = LapFrame.BLE_COMPANY_ID
        val ad = byteArrayOf(2, 1, 6, (frame.size + 3).toByte(), 0xFF.toByte(), id.toByte(), (id shr 8).toByte()) + frame
        @Suppress("DEPRECATION") val adapter = BluetoothAdapter.getDefaultAdapter() ?: return@execute
        val scanner = adapter.bluetoothLeScanner ?: return@execute
        // Every result has the same fixed address and an RSSI of -60, while a real scan reports
        // the advertiser's address and the signal strength it measured.
        val result = ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:01"), ScanRecord.parseFromBytes(ad), -60, System.nanoTime())
        repeat(2) { shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) } }
    }

    /** Every 100 ms: an RSSI sample while streaming; every second a heartbeat and a calibration tick. */
    @Synchronized private fun tick() {
        if (rom != null) return
        if (rssi) usb("R:" + f1(2f + Random.nextFloat() * 2f + peak))
        peak *= 0.6f
        if (++ticks % 10 != 0) return
        send { LapFrame.Heartbeat(it, 0, stage, mode(), heat, System.currentTimeMillis() - t0) }
        cal.tick()
    }

    // ── ROM loader ──

    /** Follows the auto-reset pair: EN is low while RTS is asserted without DTR; IO0 low while DTR was. */
    private fun lines(dtr: Boolean, rts: Boolean) {
        val low = rts && !dtr
        if (low && !enLow) download = lastDtr
        if (!low && enLow) {
            if (download) bootloader()
            else rom?.let { restart(it) }
        }
        enLow = low; lastDtr = dtr
    }

    private fun bootloader() {
        if (rom != null) return
        stage = Stage.IDLE; set["state"] = "idle"; rssi = false; run++; rx = ByteArray(0); line.clear()
        rom = EspRomStandIn(if (set["board"]!!.startsWith("c3")) 5 else 23)
        log("timer: bootloader")
    }

    private fun restart(loader: EspRomStandIn) {
        rom = null
        FirmwareFeedServer.versionOf(loader.flash)?.let { set["fw"] = it }
        log("timer: restarting on fw ${set["fw"]}")
        unplug()
        exec.schedule(Runnable { plug() }, 1000, MILLISECONDS)
    }

    private fun on(k: String) = set[k] == "on"

    companion object {
        /** The device the USB connections talk to. */
        @Volatile var current: TimerStandIn? = null
            internal set

        private val READ_ONLY = setOf("fw", "board", "state")
        private val LOGGED = setOf("set", "save", "cal")

        private fun f1(v: Float) = "%.1f".format(Locale.ROOT, v)
        private fun f2(v: Float) = "%.2f".format(Locale.ROOT, v)
        private fun sec(ms: Long) = "%.3f s".format(Locale.ROOT, ms / 1000.0)
        private fun oo(b: Boolean) = if (b) "on" else "off"

        /** The settings as TimerSettings defaults them, under the keys TimerSettings.with reads. */
        private fun defaults(): MutableMap<String, String> = TimerSettings().run {
            linkedMapOf(
                "chan" to chan, "freq" to "$freqMhz", "enter" to f1(enterDb), "exit" to f1(exitDb),
                "alpha" to f2(alpha), "minlap" to "$minLapMs", "park" to oo(ignoreParked),
                "maxpeak" to "$maxPeakMs", "ble" to oo(ble), "espnow" to oo(espnow), "phrase" to bindPhrase,
                "event" to event, "prefix" to heatPrefix, "heat" to "$nextHeat",
                "msg.event" to oo(msgEvent), "msg.heat" to oo(msgHeat), "msg.start" to oo(msgStart),
                "msg.laps" to oo(msgLaps), "msg.best" to oo(msgBest),
                "text.stage" to textStage, "text.go" to textGo, "text.finish" to textFinish,
                "mode" to mode.name.lowercase(), "race.limit" to raceLimit.key, "race.laps" to "$raceLaps",
                "race.time" to "$raceTimeS", "race.hold" to oo(randomHold),
                "fw" to "1.1.0", "board" to "s3-timer", "state" to "idle",
            )
        }
    }
}

// Stand-in for the timer's calibration routine (the timer is a device that can't be had here):
// the floor measurement and the auto chain of recording rounds, reported as the `cal.*` settings
// protocol/Calibration.kt reads. The signal model is plain: levels rise one dB per gain step.
package io.dordetia.lapdog.standin

import io.dordetia.lapdog.protocol.CalibrationScript
import java.util.Locale
import kotlin.math.ceil

class CalibrationStandIn(private val report: (key: String, value: String) -> Unit) {
    private enum class Mode { IDLE, FLOOR, FLY }

    private var mode = Mode.IDLE
    private var on = false
    private var gain = DEFAULT_GAIN
    private var floor: Float? = null      // applied floor
    private var haveFloors = false
    private var ref = DEFAULT_ENTER to DEFAULT_EXIT
    private var floorAt = 0
    private var round = 0
    private var flyGain = 0
    private var passes = 0
    private var flyS = 0

    /** Handles `cal <arg>`: null = OK, else the ERR reason. */
    fun command(arg: String): String? {
        when (arg) {
            "floor", "auto" -> if (mode != Mode.IDLE) return "busy"
            "stop", "clear" -> Unit
            else -> return "unknown cal command"
        }
        when (arg) {
            "floor" -> {
                mode = Mode.FLOOR; floorAt = 0
                report("cal.started", "floor"); report("cal.state", "floor")
            }
            "auto" -> { report("cal.state", "auto"); startRound(1, START_GAIN) }
            "stop" -> abort()
            "clear" -> {
                abort()
                on = false; gain = DEFAULT_GAIN; floor = null; ref = DEFAULT_ENTER to DEFAULT_EXIT
                report("enter", fmt(DEFAULT_ENTER)); report("exit", fmt(DEFAULT_EXIT))
                report("cal", "off"); report("cal.ref", "${fmt(ref.first)} ${fmt(ref.second)}")
                report("cal.done", "clear")
            }
        }
        return null
    }

    /** The gate saw a pass: counted while a round records. */
    fun onPass() {
        if (mode != Mode.FLY) return
        report("cal.live_passes", "${++passes}")
        if (passes >= CalibrationScript.TARGET_PASSES) endRound()
    }

    /** Arming the timer aborts a running calibration. */
    fun onArmed() = abort()

    /** One second of the timer's clock. */
    fun tick() {
        when (mode) {
            Mode.FLOOR -> {
                report("cal.floor_at", "${++floorAt}/$FLOOR_S")
                if (floorAt < FLOOR_S) return
                mode = Mode.IDLE; haveFloors = true
                report("cal.floor", fmt(FLOOR_DB)); report("cal.floors", "yes")
                report("cal.state", "idle"); report("cal.done", "floor")
            }
            Mode.FLY -> {
                report("cal.fly_s", "${++flyS}")
                if (flyS >= ROUND_S) endRound()
            }
            Mode.IDLE -> Unit
        }
    }

    /** The cal* keys reported on `get`. */
    fun settings(): List<Pair<String, String>> = listOfNotNull(
        "cal" to if (on) "on" else "off",
        "cal.gain" to "$gain",
        floor?.let { "cal.floor" to fmt(it) },
        "cal.floors" to if (haveFloors) "yes" else "no",
        "cal.ref" to "${fmt(ref.first)} ${fmt(ref.second)}",
        "cal.state" to mode.name.lowercase(),
    )

    private fun abort() {
        if (mode == Mode.IDLE) return
        mode = Mode.IDLE
        report("cal.state", "idle"); report("cal.done", "aborted")
    }

    private fun startRound(n: Int, g: Int) {
        mode = Mode.FLY; round = n; flyGain = g; passes = 0; flyS = 0
        report("cal.started", "fly"); report("cal.round", "$n $g")
    }

    /** Reports the round's result; then the next round, or the end of the chain. */
    private fun endRound() {
        val passDb = PASS_AT_0 + flyGain
        val inFlight = IN_FLIGHT_AT_0 + flyGain
        val contrast = passDb - inFlight
        val headroom = -passDb
        val above = inFlight - FLOOR_DB   // thresholds are dB over the floor
        val enter = above + contrast * 2 / 3
        val exit = above + contrast / 3
        val (verdict, next) = when {
            passes < CalibrationScript.TARGET_PASSES -> "more" to flyGain
            headroom < MIN_HEADROOM -> "lower" to flyGain - ceil(MIN_HEADROOM - headroom).toInt() - 4
            passDb - FLOOR_DB < MIN_OVER_FLOOR -> "raise" to flyGain + ceil(MIN_OVER_FLOOR - passDb + FLOOR_DB).toInt() + 4
            else -> "ok" to flyGain
        }
        listOf(
            "cal.result" to verdict, "cal.flown_gain" to "$flyGain", "cal.next_gain" to "$next",
            "cal.passes" to "$passes", "cal.clipped" to if (headroom < MIN_HEADROOM) "$passes" else "0",
        ).forEach { (k, v) -> report(k, v) }
        // Levels only when a pass was seen.
        if (passes > 0) listOf(
            "cal.inflight" to fmt(inFlight), "cal.pass" to fmt(passDb), "cal.contrast" to fmt(contrast),
            "cal.headroom" to fmt(headroom), "cal.low_contrast" to if (contrast < LOW_CONTRAST) "1" else "0",
            "cal.enter" to fmt(enter), "cal.exit" to fmt(exit),
        ).forEach { (k, v) -> report(k, v) }
        report("cal.done", "fly")
        if (verdict != "ok" && round < MAX_ROUNDS) return startRound(round + 1, next)
        mode = Mode.IDLE
        report("cal.auto", if (verdict == "ok") "ok" else "failed")
        report("cal.state", "idle"); report("cal.done", "auto")
        if (verdict != "ok") return
        // Apply: the round's gain, the measured floor and its thresholds.
        on = true; gain = flyGain; floor = FLOOR_DB; ref = enter to exit
        report("cal.gain", "$gain"); report("cal.floor", fmt(FLOOR_DB))
        report("enter", fmt(enter)); report("exit", fmt(exit))
        report("cal", "on"); report("cal.ref", "${fmt(enter)} ${fmt(exit)}")
        report("cal.done", "apply")
    }

    private fun fmt(v: Float) = String.format(Locale.ROOT, "%.1f", v)

    companion object {
        const val FLOOR_S = 5
        const val ROUND_S = 90
        const val MAX_ROUNDS = 4
        const val DEFAULT_GAIN = 20
        const val START_GAIN = 10
        const val DEFAULT_ENTER = 10f
        const val DEFAULT_EXIT = 5f
        const val FLOOR_DB = -90f
        const val PASS_AT_0 = -85f        // a pass's peak at gain 0, dBFS
        const val IN_FLIGHT_AT_0 = -97f   // the quad elsewhere on the track, at gain 0
        const val MIN_OVER_FLOOR = 20f
        const val MIN_HEADROOM = 3f
        const val LOW_CONTRAST = 6f
    }
}

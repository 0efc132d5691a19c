/*
 * Turns calibration events into the sentences the timer speaks, and holds the fixed phrases for
 * starting, take-off, cancelling and a missing connection. line() returns null for events that
 * should stay silent. AutoDone events go to done(), which builds the closing summary from the
 * run's result.
 */
package io.dordetia.lapdog.protocol

import kotlin.math.roundToInt

/**
 * The spoken words for a calibration run.
 */
object CalibrationScript {
    const val TARGET_PASSES = 6
    const val COUNTDOWN_S = 20

    val start = "Calibration. Keep the quad's battery out. Measuring the floor."
    /**
     * The twenty seconds are written into the text, not taken from COUNTDOWN_S, so the two must be
     * kept in step.
     */
    val takeOff =
        "Floor done. Plug in the battery and take off. Recording starts in 20 seconds."
    val tenSeconds = "Ten seconds."
    val cancelled = "Calibration cancelled."
    val notConnected = "The timer isn't connected."

    /**
     * A pass count of 3 picks index 2, "Three"; a count of 0 or above 10 finds no entry and stays
     * silent.
     */
    private val numbers = listOf(
        "One", "Two", "Three", "Four", "Five",
        "Six", "Seven", "Eight", "Nine", "Ten"
    )

    /** What the timer should say for [e], or null when it should stay quiet. */
    fun line(e: Calibration.Event): String? = when (e) {
        Calibration.Event.FloorStarted,
        is Calibration.Event.FloorDone -> null
        is Calibration.Event.RoundStarted -> if (e.round <= 1) {
            "Recording. Fly laps through the gate."
        } else {
            "Round ${e.round}. Recording at gain ${e.gain}."
        }
        is Calibration.Event.Pass -> numbers.getOrNull(e.count - 1)
        is Calibration.Event.RoundDone -> when (e.result.verdict) {
            Calibration.Verdict.OK -> null
            Calibration.Verdict.LOWER, Calibration.Verdict.RAISE ->
                "Gain changed to ${e.result.nextGain}. Keep flying."
            Calibration.Verdict.MORE ->
                "Not enough passes. Keep flying through the gate."
        }
        is Calibration.Event.Applied -> null
        is Calibration.Event.AutoDone -> done(e)
        Calibration.Event.Cleared -> "Calibration cleared."
        Calibration.Event.Aborted ->
            "Calibration stopped: the timer was armed."
        is Calibration.Event.Failed -> "Calibration failed: ${e.reason}."
    }

    private fun done(e: Calibration.Event.AutoDone): String {
        val res = e.result
        // Any run not reported ok, or one with no result, is spoken as unfinished; an OK verdict
        // there still reads as "no result".
        if (!e.ok || res == null) {
            val why = when (res?.verdict) {
                Calibration.Verdict.LOWER, Calibration.Verdict.RAISE ->
                    "the gain is still not right"
                Calibration.Verdict.MORE ->
                    "not enough passes through the gate"
                null -> "no result"
                Calibration.Verdict.OK -> "no result"
            }
            return "Calibration didn't finish: $why. You can land."
        }
        // Each optional part starts with a space, so contrastDb 12.6 gives "Calibrated. Contrast
        // 13 dB. You can land."
        val contrast = res.contrastDb?.let { " Contrast ${it.roundToInt()} dB." }
            ?: ""
        val low = if (res.lowContrast) " Contrast is low: laps may be missed." else ""
        return "Calibrated.$contrast$low You can land."
    }
}

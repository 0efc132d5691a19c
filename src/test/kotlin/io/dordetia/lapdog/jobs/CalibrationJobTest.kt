/*
 * Runs a whole calibration on the simulated phone and records what the app says aloud by filtering
 * speech lines out of the transcript. The spoken lines must match in full and in order, and
 * CalibrationScript supplies the fixed ones. The test then cancels a recalibration and clears the
 * stored result, and checks the commands sent to the timer and the card that is shown afterwards.
 */
package io.dordetia.lapdog.jobs

import io.dordetia.lapdog.protocol.CalibrationScript
import io.dordetia.lapdog.start.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** CALIBRATE talks the pilot through the floor and the rounds to "Calibrated"; Cancel; Clear. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalibrationJobTest {
    private val transcript = mutableListOf<String>()
    /**
     * The callback keeps every line, so both speech and the commands sent to the timer can be
     * searched.
     */
    private val phone = Phone { transcript += it }

    @After fun close() = phone.close()

    @Test
    fun calibrateCancelAndClear() {
        phone.launch()
        // The floor takes 5 s; the rounds start 20 s after the takeoff cue.
        listOf("plug", "wait 2", "tap Not now", "tap Settings", "tap Channel & detection", "tap CALIBRATE", "wait 28")
            .forEach(phone::step)
        // Twelve bare passes make two rounds of six: "One" to "Six" is spoken once for each round.
        repeat(12) { phone.step("pass") }
        phone.step("wait 1")
        val count = listOf("One", "Two", "Three", "Four", "Five", "Six")
        // The expected script is round 1, a gain change to 19, round 2 at gain 19, and then the
        // result, with no extra lines between them.
        assertEquals(transcript.joinToString("\n"), listOf(CalibrationScript.start, CalibrationScript.takeOff, "Ten seconds.",
            "Recording. Fly laps through the gate.") + count + listOf("Gain changed to 19. Keep flying.",
            "Round 2. Recording at gain 19.") + count + "Calibrated. Contrast 12 dB. You can land.", said())
        assertTrue(phone.screen().toString(), "Calibrated" in phone.screen() && "gain 19 · floor -90.0 dBFS" in phone.screen())

        // The second half of the test starts a new run from the calibrated card and undoes it:
        // Cancel stops the run, then Clear and its confirm remove the stored result.
        listOf("tap RECALIBRATE", "tap Cancel calibration", "tap Clear", "tap CLEAR", "wait 1").forEach(phone::step)
        assertEquals(CalibrationScript.cancelled, said().last())
        // Lines that start with "timer: < " are commands sent to the timer: the cancel shows up as
        // "cal stop" and the clear as "cal clear".
        assertTrue("timer: < cal stop" in transcript && "timer: < cal clear" in transcript)
        assertTrue(phone.screen().toString(), "Calibrate the gate" in phone.screen())
    }

    /**
     * Keeps only the speech lines and returns the text after "says: ", so the results can be
     * compared with the script.
     */
    private fun said() = transcript.filter { it.startsWith("  ~ says: ") }.map { it.substringAfter("says: ") }
}

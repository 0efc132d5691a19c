/*
 * Checks that an armed practice plays one sound for each lap, that turning the sound off in
 * Settings holds after the app goes home and is opened again, and that later laps play nothing.
 * Sounds are counted from exact transcript lines.
 */
package io.dordetia.lapdog.jobs

import io.dordetia.lapdog.start.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A sound on every lap of an armed practice; none once turned off, still off after home and open. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LapSoundJobTest {
    private val transcript = mutableListOf<String>()
    private val phone = Phone { transcript += it }

    @After fun close() = phone.close()

    @Test
    fun lapSoundPlaysUntilTurnedOff() {
        phone.launch()
        listOf("plug", "wait 2", "tap Not now", "tap ARM TIMER", "pass 20000").forEach(phone::step)
        // One pass made one lap, so there is exactly one sound line.
        assertEquals(transcript.joinToString("\n"), 1, sounds())
        // The test goes home and opens the app again before it checks the toggle, so the "[off]"
        // state must have outlived the reopen.
        listOf("hold HOLD TO DISARM", "tap Settings", "tap Lap sound", "tap Sound on every lap", "home", "open", "wait 1")
            .forEach(phone::step)
        assertTrue(phone.screen().toString(), "[off]" in phone.screen())
        // After the reopen, the prompt is dismissed again and two backs return to the idle screen.
        listOf("tap Not now", "back", "back", "tap ARM TIMER", "pass 21000").forEach(phone::step)
        assertTrue(transcript.toString(), transcript.any { "lap 1 21.000 s" in it })
        // The count is still 1: the 21.000 s lap was recorded but played no sound.
        assertEquals(transcript.joinToString("\n"), 1, sounds())
    }

    /**
     * Exact match, leading spaces included, so lines that only mention a sound are not counted.
     */
    private fun sounds() = transcript.count { it == "  ~ sound: play" }
}

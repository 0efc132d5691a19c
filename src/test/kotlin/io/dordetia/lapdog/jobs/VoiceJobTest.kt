/*
 * Runs the app with no speech engine, opens calibration and cancels it at once, then checks the
 * note on the card. It also checks that the start and cancel lines were played as tones, which
 * show as "(tone)" lines in the transcript.
 */
package io.dordetia.lapdog.jobs

import io.dordetia.lapdog.start.Phone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** With no text-to-speech engine the calibration card says so and tones stand in for the lines. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VoiceJobTest {
    private val transcript = mutableListOf<String>()
    /**
     * The property is set inside the initializer, before the Phone is built, so the Phone already
     * sees it when it is created.
     */
    private val phone = System.setProperty("tts", "none").let { Phone { transcript += it } }

    /**
     * Clearing the property after close keeps later tests in the same JVM from starting without
     * speech.
     */
    @After fun close() { phone.close(); System.clearProperty("tts") }

    @Test
    fun noEngineShowsTheNoteAndPlaysTones() {
        phone.launch()
        // Cancel follows CALIBRATE straight away: only the opening line and the cancel line are
        // spoken.
        listOf("plug", "wait 2", "tap Not now", "tap Settings", "tap Channel & detection", "tap CALIBRATE", "tap Cancel calibration")
            .forEach(phone::step)
        assertTrue(transcript.joinToString("\n"), "This phone has no text-to-speech engine: you'll hear tones instead." in phone.screen())
        assertTrue(transcript.toString(), "  ~ says: (tone) Calibration. Keep the quad's battery out. Measuring the floor." in transcript &&
            "  ~ says: (tone) Calibration cancelled." in transcript)
    }
}

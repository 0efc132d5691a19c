/*
 * Sets channel R1 through the settings screens and saves. The test checks that only the channel
 * command and a save reach the timer, and that the idle screen shows the channel with its
 * frequency.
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobTest {
    private val transcript = mutableListOf<String>()
    private val phone = Phone { transcript += it }

    @After fun close() = phone.close()

    @Test
    fun savingChannelR1SendsOnlyItThenIdleScreenShowsIt() {
        phone.launch()
        for (s in listOf("plug", "wait 3", "tap Not now", "tap Settings", "tap Channel & detection", "tap Raceband",
            "tap R1", "tap SAVE", "wait 1", "back", "back")) phone.step(s)
        // Exactly these two commands, in this order: the frequency that goes with R1 is not sent
        // on its own.
        assertEquals(listOf("set chan R1", "save"), transcript.filter { it.startsWith("timer: < ") }.map { it.removePrefix("timer: < ") })
        val screen = phone.screen()
        // The idle screen shows both the name and the 5658 MHz that R1 stands for.
        assertTrue(screen.toString(), "R1" in screen && "5658 MHz" in screen)
    }
}

/*
 * Flies a single heat so that the next heat becomes 2, then long-presses that number and confirms
 * the reset. The test checks the command sent to the timer and the idle screen's next-heat value.
 */
package io.dordetia.lapdog.jobs

import io.dordetia.lapdog.start.Phone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeatResetJobTest {
    private val transcript = mutableListOf<String>()
    private val phone = Phone { transcript += it }

    @After fun close() = phone.close()

    @Test
    fun longPressOnTheNextHeatResetsItToOne() {
        phone.launch()
        // One lap of 30000 and a disarm make Heat 1 the last session, so the idle screen offers
        // Heat 2 as the next heat.
        listOf("plug", "wait 3", "tap Not now", "tap ARM TIMER", "pass 30000", "hold HOLD TO DISARM", "longpress Heat 2")
            .forEach(phone::step)
        assertTrue(phone.screen().toString(), phone.screen().containsAll(listOf("Back to Heat 1?", "RESET")))
        phone.step("tap RESET")
        phone.step("wait 1")
        // The reset reaches the timer as the command "set heat 1".
        assertTrue(transcript.toString(), "timer: < set heat 1" in transcript)
        // The next heat, over its label (the Last session card says Heat 1 too).
        val idle = phone.screen()
        // If the label were missing, indexOf would return -1 and the index -2 would throw rather
        // than fail the assertion.
        assertTrue(idle.toString(), idle[idle.indexOf("Next heat, from the timer") - 1] == "Heat 1" && "Back to Heat 1?" !in idle)
    }
}

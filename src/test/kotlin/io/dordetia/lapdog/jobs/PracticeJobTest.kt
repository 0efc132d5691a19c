/*
 * Arms a practice heat, feeds it passes, and checks the stats on the armed screen. It then starts
 * a new heat, disarms, and checks the idle screen's next heat and last-session summary.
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
class PracticeJobTest {
    private val phone = Phone { }

    @After fun close() = phone.close()

    @Test
    fun passesBecomeLapsAndTheDisarmedHeatIsKept() {
        phone.launch()
        // The 2000 pass is ignored. That leaves laps of 31.234, 29.876 and 30.500 s, with a total
        // of 1:31.610 and lap 2 as the best. The shown 0:30.536 matches that total divided by
        // three, cut rather than rounded.
        listOf("plug", "wait 3", "tap Not now", "tap ARM TIMER", "pass 31234", "pass 29876", "pass 2000", "pass 30500")
            .forEach(phone::step)
        val armed = phone.screen()
        assertTrue(armed.toString(), armed.containsAll(listOf("Heat 1 · Practice", "0:30.500", "Best · lap 2", "0:29.876",
            "0:30.536", "1:31.610", "Lap 3")) && armed.any { it.startsWith("1 pass ignored this heat") })
        // New heat moves on to Heat 2 without a disarm.
        phone.step("tap New heat")
        assertTrue(phone.screen().toString(), "Heat 2 · Practice" in phone.screen())
        phone.step("pass 30000")
        phone.step("hold HOLD TO DISARM")
        val idle = phone.screen()
        // The idle screen offers Heat 3 next and sums up Heat 2: one lap of 0:30.000.
        assertTrue(idle.toString(), "ARM TIMER" in idle && "Heat 3" in idle &&
            "[Last session: Heat 2, 1 laps, best 0:30.000. Show heat details]" in idle)
    }
}

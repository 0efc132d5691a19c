/*
 * Stages a three-lap race, flies it to the finish, and checks the finished screen. It then
 * restarts within the same heat, flies it again, and ends the heat with a hold, which leaves it as
 * the last session.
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
class RaceJobTest {
    private val phone = Phone { }

    @After fun close() = phone.close()

    @Test
    fun aLapRaceStagesGoesAndFinishesThenEndingTheHeatSavesIt() {
        phone.launch()
        // The race is chosen and staged from the idle screen, and staging shows ARM NOW.
        listOf("plug", "wait 3", "tap Not now", "tap Race", "tap 3 laps", "tap STAGE RACE").forEach(phone::step)
        assertTrue(phone.screen().toString(), phone.screen().containsAll(listOf("Heat 1 · 3 laps", "STAGING", "ARM NOW")))
        // A bare pass after the staging wait is the run to the first gate. Then three laps of
        // 30000, 29000 and 31000 finish the race, with 0:29.000 as the best.
        listOf("wait 3", "pass", "pass 30000", "pass 29000", "pass 31000").forEach(phone::step)
        val done = phone.screen()
        assertTrue(done.toString(), done.containsAll(listOf("[Race progress]", "FINISHED", "Hole", "Start → first gate",
            "0:29.000", "FROM THE TIMER", "FINISHED!", "HOLD TO END HEAT")))
        // Restart goes back to STAGING. The summary still says Heat 1 later, so a restart does not
        // start a new heat.
        phone.step("tap Restart")
        assertTrue(phone.screen().toString(), "STAGING" in phone.screen())
        // Three laps of 30000 give a best of 0:30.000. The heat is shown as the last session only
        // after the hold that ends it.
        listOf("wait 3", "pass", "pass 30000", "pass 30000", "pass 30000", "hold HOLD TO END HEAT").forEach(phone::step)
        assertTrue(phone.screen().toString(), "[Last session: Heat 1, 3 laps, best 0:30.000. Show heat details]" in phone.screen())
    }
}

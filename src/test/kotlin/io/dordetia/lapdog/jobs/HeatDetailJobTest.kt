/*
 * Flies one practice heat, opens it from the history list, and edits one lap through the chart.
 * Each change is checked after leaving the heat and opening it again, so the test sees the saved
 * heat and not only the open screen. Sharing is checked through the transcript.
 */
package io.dordetia.lapdog.jobs

import io.dordetia.lapdog.start.Phone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A heat's stats, chart, laps and ignored passes; a lap picked on the chart split, kept, restored; shared. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeatDetailJobTest {
    /**
     * A StringBuilder, so the share check can search across line breaks as one text.
     */
    private val transcript = StringBuilder()
    private val phone = Phone { transcript.appendLine(it) }

    @After fun close() = phone.close()

    @Test
    fun heatOpensSplitIsKeptRestoredAndShared() {
        phone.launch()
        // Of the passes 10000, 2000, 12500 and 14000, the 2000 one is ignored as too soon. That
        // leaves laps of 10.000, 12.500 and 14.000 s. The best is 0:10.000, and lap 2 is +2.500
        // over it.
        listOf("plug", "wait 2", "tap Not now", "tap ARM TIMER", "pass 10000", "pass 2000", "pass 12500", "pass 14000",
            "hold HOLD TO DISARM", "tap View all heats", "tap Heat 1").forEach(phone::step)
        var s = phone.screen()
        assertTrue(s.toString(), s.containsAll(listOf("Best", "0:10.000", "[Lap chart]", "0:12.500", "+2.500",
            "Pass ignored · 2.0 s after lap 1 · too soon")))
        // The middle point sits at the chart's centre: a tap there picks lap 2.
        phone.step("tap Lap chart")
        assertTrue(phone.screen().toString(), "Lap 2 · 0:12.500" in phone.screen())
        // A split halves lap 2: 12.500 / 2 gives two laps of 0:06.250, so the heat grows from 3 to
        // 4 laps.
        phone.step("tap Split")
        listOf("back", "tap Heat 1").forEach(phone::step)
        s = phone.screen()
        assertTrue(s.toString(), s.any { "4 laps" in it } && s.count { it == "0:06.250" } == 2)
        phone.step("tap Restore original laps")
        listOf("back", "tap Heat 1").forEach(phone::step)
        s = phone.screen()
        assertTrue(s.toString(), s.any { "3 laps" in it } && "0:12.500" in s && "0:06.250" !in s)
        phone.step("tap Share")
        // Share sends a text that arrives in the transcript as a SEND line, with its header and
        // one line per lap.
        assertTrue(transcript.toString(), "SEND text: LapDog · Heat 1 (Practice)" in transcript && "Lap 2  0:12.500" in transcript)
    }
}

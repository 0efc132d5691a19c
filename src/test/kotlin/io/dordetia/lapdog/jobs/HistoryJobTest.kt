package io.dordetia.lapdog.jobs

import io.dordetia.lapdog.start.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The heats flown are listed under "Today", the personal best marked; a swipe deletes, Undo brings it back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryJobTest {
    private val phone = Phone { }

    @After fun close() = phone.close()

    @Test
    fun heatsListedByDayWithPersonalBestAndSwipeUndone() {
        phone.launch()
        listOf("plug", "wait 2", "tap Not now", "tap ARM TIMER", "pass 10000", "pass 12000", "hold HOLD TO DISARM",
            "tap ARM TIMER", "pass 9000", "hold HOLD TO DISARM", "tap View all heats").forEach(phone::step)
        val list = phone.screen()
        assertEquals(list.toString(), "Today", list[2])
        // Heat 2 is the newest, first under the day, with its time; its 9 s lap is the personal best.
        assertEquals(list.toString(), "Heat 2 · Practice", list[3])
        assertTrue(list.toString(), Regex("\\d+:\\d\\d [ap]m · 1 lap · 0:09.000").matches(list[4]))
        assertEquals(list.toString(), list.indexOf("0:09.000") + 1, list.indexOf("PB"))
        assertTrue(list.toString(), "Heat 1 · Practice" in list && "0:10.000" in list)
        phone.step("swipe Heat 2")
        phone.step("wait 1")
        assertTrue(phone.screen().toString(), "Heat 2 deleted" in phone.screen() && "Heat 2 · Practice" !in phone.screen())
        phone.step("tap Undo")
        assertTrue(phone.screen().toString(), "Heat 2 · Practice" in phone.screen() && "Undo" !in phone.screen())
    }
}

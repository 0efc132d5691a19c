/*
 * Drives the app on a simulated phone with a timer heard only over Bluetooth LE, then checks the
 * armed screen and the transcript that the Phone callback fills. The transcript is a plain list
 * with one entry per reported line, so counting its sound lines counts the laps that played a
 * sound.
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
class BleJobTest {
    private val transcript = mutableListOf<String>()
    /**
     * Every line the Phone reports is appended here, and the assertions search these lines by
     * substring.
     */
    private val phone = Phone { transcript += it }

    @After fun close() = phone.close()

    /** The timer off USB, heard over BLE; each advertisement comes twice and counts once. */
    @Test
    fun lapsArriveOverBleOnce() {
        phone.launch()
        phone.step("ble on")
        // The wait gives the advertisements time to arrive before the connection label is checked.
        phone.step("wait 2")
        assertTrue(phone.screen().toString(), "BLE · Timer heard" in phone.screen())
        phone.step("boot")
        // The number after a pass is in milliseconds: elsewhere in these tests, "pass 21000" shows
        // as a 21.000 s lap.
        phone.step("pass 12000")
        val screen = phone.screen()
        assertTrue(screen.toString(), "ARMED" in screen && "BLE" in screen && "HOLD TO DISARM (disabled)" in screen &&
            "Long-press BOOT on the timer to disarm" in screen)
        // Exactly one "Lap 1" entry and one sound line: if a repeated advertisement were counted
        // twice, each would appear twice.
        assertEquals(screen.toString(), 1, screen.count { it == "Lap 1" })
        assertEquals(1, transcript.count { "sound: play" in it })
    }
}

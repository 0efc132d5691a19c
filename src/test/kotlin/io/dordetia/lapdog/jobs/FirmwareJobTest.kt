/*
 * Plugs in a timer that runs an older firmware, accepts the update prompt, and waits while the
 * flash runs in simulated time. The checks read only the screen: the update notice, the version
 * and board line, and a line that starts with "Verified".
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
class FirmwareJobTest {
    /**
     * The callback drops every line because this test asserts only on the screen.
     */
    private val phone = Phone { }

    @After fun close() = phone.close()

    /** The prompt offers v1.2.0 to the timer on 1.1.0; Update flashes it through the ROM loader. */
    @Test
    fun promptUpdatesTheTimerToTheNewestRelease() {
        phone.launch()
        phone.step("plug")
        // Three seconds let the app read the timer's version and show the prompt before it is
        // checked.
        phone.step("wait 3")
        assertTrue(phone.screen().toString(), "Skip this version" in phone.screen() && phone.screen().any { "v1.2.0 is available" in it })
        phone.step("tap UPDATE")
        phone.step("tap UPDATE TO v1.2.0")
        // The flash and its verify take several simulated seconds. A shorter wait would check the
        // screen before "Updated to v1.2.0" appears.
        phone.step("wait 6")
        val screen = phone.screen()
        assertTrue(screen.toString(), "Updated to v1.2.0" in screen && "Up to date" in screen && "v1.2.0 · s3-timer" in screen &&
            screen.any { it.startsWith("Verified") })
    }
}

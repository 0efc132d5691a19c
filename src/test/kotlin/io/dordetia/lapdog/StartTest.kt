/*
 * Launches the app through Phone and checks the visible screen texts at three points: the idle
 * screen shows the arm button and "Listening for timer", plugging the timer in shows it ready over
 * USB with a frequency in MHz, and unplugging returns to listening. Each check follows a 3-second
 * wait, so states the app reaches later have time to appear.
 */
package io.dordetia.lapdog

import io.dordetia.lapdog.start.Phone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * The empty lambda discards the printed transcript, so the assertions read phone.screen()
     * instead.
     */
    private val phone = Phone { }

    @After fun close() = phone.close()

    // One launch a JVM (surefire forks a JVM a class): the app's singletons live as long as the process.
    @Test
    fun launchShowsIdleScreenAndPluggingTheTimerFillsIt() {
        phone.launch()
        phone.step("wait 3")
        var screen = phone.screen()
        assertTrue(screen.toString(), screen.any { it.startsWith("ARM TIMER") } && "Listening for timer" in screen)
        phone.step("plug")
        phone.step("wait 3")
        screen = phone.screen()
        assertTrue(screen.toString(), "USB · Timer ready" in screen && screen.any { "MHz" in it })
        phone.step("unplug")
        phone.step("wait 3")
        assertTrue(phone.screen().toString(), "Listening for timer" in phone.screen())
    }
}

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
    private val phone = Phone { }

    @After fun close() = phone.close()

    @Test
    fun launchShowsIdleScreenAfterSplash() {
        phone.launch()
        phone.step("wait 3")
        val screen = phone.screen()
        assertTrue(screen.toString(), screen.any { it.startsWith("ARM TIMER") } && "Listening for timer" in screen)
    }

    @Test
    fun pluggingTheTimerFillsIdleScreenFromItsSettings() {
        phone.launch()
        phone.step("plug")
        phone.step("wait 3")
        val screen = phone.screen()
        assertTrue(screen.toString(), "USB · Timer ready" in screen && screen.any { "MHz" in it })
    }
}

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
class ForeignLaunchJobTest {
    private val phone = Phone(debuggable = false) { }

    @After fun close() = phone.close()

    /** A launch with extras, as any other app may send, doesn't move a release build's firmware feed. */
    @Test
    fun aReleaseBuildTakesNoFirmwareFeedFromTheLaunch() {
        phone.launch()
        phone.step("plug")
        phone.step("wait 3")
        val screen = phone.screen()
        assertTrue(screen.toString(), "USB · Timer ready" in screen && screen.none { "is available" in it })
    }
}

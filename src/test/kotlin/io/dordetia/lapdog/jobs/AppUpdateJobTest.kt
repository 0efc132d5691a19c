/*
 * Launches the app and taps "Barks on every lap", then checks that the update banner for 1.1.0
 * shows and that "Hide the update" removes it. It then runs the enqueued work twice, listing the
 * notifications after each run.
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

/** The banner offers the newer app, × hides it, the due work notifies once. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUpdateJobTest {
    private val transcript = mutableListOf<String>()
    /**
     * Every line Phone prints, including step echoes and notification listings, is kept for
     * counting.
     */
    private val phone = Phone { transcript += it }

    @After fun close() = phone.close()

    @Test
    fun bannerHidesAndWorkNotifiesOnce() {
        phone.launch()
        phone.step("tap Barks on every lap")
        assertTrue(phone.screen().toString(), "LapDog 1.1.0 is available" in phone.screen())
        phone.step("tap Hide the update")
        assertTrue(phone.screen().toString(), "LapDog 1.1.0 is available" !in phone.screen())
        // Each notifications step lists all posted notifications, so a single update notification
        // seen by both listings counts 2.
        for (s in listOf("work", "notifications", "work", "notifications")) phone.step(s)
        assertEquals(2, transcript.count { it.startsWith("  notification: LapDog 1.1.0 is available") })
    }
}

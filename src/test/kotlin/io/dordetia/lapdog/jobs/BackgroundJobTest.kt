/*
 * Plugs the timer in, arms it and passes laps, then checks that the resumed activity keeps the
 * screen on and that the armed notification names the heat and lap count. After a hold disarms,
 * the screen is no longer kept on. Going home and waiting must show LapService stopping itself and
 * leave no armed or status notification behind.
 */
package io.dordetia.lapdog.jobs

import android.view.View
import android.view.ViewGroup
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import io.dordetia.lapdog.start.Phone
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundJobTest {
    private val transcript = mutableListOf<String>()
    private val phone = Phone { transcript += it }

    @After fun close() = phone.close()

    /**
     * Searches the view tree depth first for any view with keepScreenOn set.
     */
    private fun keptOn(v: View): Boolean = v.keepScreenOn || v is ViewGroup && (0 until v.childCount).any { keptOn(v.getChildAt(it)) }
    /**
     * single() fails unless exactly one activity is resumed, so this check is only valid while the
     * app is in the foreground.
     */
    private fun screenKeptOn() = keptOn(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single().window.decorView)

    @Test
    fun armedNotificationAndScreenOnThenTheServiceStopsWhenHiddenAndIdle() {
        phone.launch()
        listOf("plug", "wait 3", "tap Not now", "tap ARM TIMER", "pass 30000", "pass 31000").forEach(phone::step)
        assertTrue(screenKeptOn())
        // Clearing the transcript limits the next check to lines printed by the steps that follow.
        transcript.clear()
        phone.step("notifications")
        assertTrue(transcript.toString(), "  notification: Armed - listening for laps · Heat 1 · 2 laps" in transcript)
        phone.step("hold HOLD TO DISARM")
        assertFalse(screenKeptOn())
        transcript.clear()
        // The wait lets Phone's polling notice the service stopping itself after the app leaves
        // the screen.
        listOf("home", "wait 1", "notifications").forEach(phone::step)
        assertTrue(transcript.toString(), "  ~ service stopped itself: LapService" in transcript &&
            transcript.none { it.startsWith("  notification: Armed") || it.startsWith("  notification: LapDog · ") })
    }
}

/*
 * Runs AppUpdates under Robolectric against a local UpdateFeedServer. The base URL is set and init
 * is called before check, which reads the feed and publishes the newer release in available. Then
 * notify posts a notification once per version, and dismiss keeps that version out of later
 * checks. The feed server is stopped in finally so its port is freed even when an assertion fails.
 */
package io.dordetia.lapdog.update

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import io.dordetia.lapdog.standin.UpdateFeedServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    @Test fun offersNotifiesOnceAndStaysDismissed() = runBlocking {
        val feed = UpdateFeedServer()
        try {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            AppUpdates.setBase(feed.base)
            AppUpdates.init(app)
            val release = AppUpdates.check()!!
            assertEquals("1.1.0", release.version)
            assertEquals(release, AppUpdates.available.value)

            val manager = app.getSystemService(NotificationManager::class.java)
            val notes = shadowOf(manager)
            AppUpdates.notify(app, release)
            assertEquals("LapDog 1.1.0 is available", notes.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
            manager.cancelAll()
            // Swiped away, the same version is not posted again.
            AppUpdates.notify(app, release)
            // The earlier post of 1.1.0 is remembered, so after cancelAll a second notify for it
            // posts nothing.
            assertEquals(0, notes.size())

            AppUpdates.dismiss(release)
            AppUpdates.check()
            // After dismiss, the same release is no longer offered by check.
            assertNull(AppUpdates.available.value)
            // A leading "v" is ignored, and "1.0" against "1.0.0" is not newer, so missing parts
            // count as equal.
            assertTrue(isNewer("v1.0.1", "1.0.0"))
            assertFalse(isNewer("1.0", "1.0.0"))
        } finally {
            feed.stop()
        }
    }
}

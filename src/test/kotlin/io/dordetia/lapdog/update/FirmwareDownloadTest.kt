/*
 * Downloads timer images from a local FirmwareFeedServer through TimerFirmware, and checks that a
 * digest mismatch stops both the download and TimerFlasher.install. Before each test,
 * TimerFirmware is given the application, pointed at the feed and its index is refreshed, so
 * index.value is filled before any test reads it. The server is stopped after each test.
 */
package io.dordetia.lapdog.update

import io.dordetia.lapdog.flash.TimerFlasher
import io.dordetia.lapdog.standin.FirmwareFeedServer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirmwareDownloadTest {
    private val feed = FirmwareFeedServer()

    @Before fun load() {
        TimerFirmware.init(RuntimeEnvironment.getApplication())
        TimerFirmware.setBase(feed.base)
        runBlocking { TimerFirmware.refresh() }
    }

    @After fun stop() = feed.stop()

    @Test fun downloadsAndChecksTheImage() = runBlocking {
        // The versions list is newest first (1.2.0, 1.1.0, 1.0.0), so index 1 is 1.1.0.
        val release = TimerFirmware.index.value.versions("c3-timer")[1]
        var last = 0f
        val file = TimerFirmware.download("c3-timer", release) { last = it }
        assertEquals("1.1.0", FirmwareFeedServer.versionOf(file.readBytes()))
        // The progress callback ends at exactly 1.
        assertEquals(1f, last, 0f)
    }

    @Test fun aWrongShaIsRefusedAndNothingIsFlashed() = runBlocking {
        // The copy keeps the release's url and size but carries another sha256, so the digest
        // check must fail.
        val bad = TimerFirmware.index.value.versions("s3-timer")[0].copy(sha256 = "00".repeat(32))
        try {
            TimerFirmware.download("s3-timer", bad) {}
            fail("a mismatched download was accepted")
        } catch (e: IOException) {
            assertTrue(e.message!!, "SHA-256" in e.message!!)
        }
        // A refused download leaves no cached file under the firmware-<board>-<version>.bin name.
        assertFalse(File(RuntimeEnvironment.getApplication().cacheDir, "firmware-s3-timer-1.2.0.bin").exists())

        TimerFlasher.install("s3-timer", bad)
        // Waits up to 10 s for the flasher to report that it is no longer running.
        val done = withTimeout(10_000) { TimerFlasher.state.first { !it.running } }
        assertEquals(false, done.ok)
        assertTrue(done.log.toString(), done.log.last().contains("SHA-256"))
        // The failure happens before the timer is touched: the log has no "Downloaded" line and no
        // bootloader step.
        assertFalse(done.log.any { it.startsWith("Downloaded") || it.contains("bootloader") })
    }
}

/*
 * Checks compareVersions, which orders dotted versions part by part as numbers, and
 * TimerFirmware.offer. The offer method returns the newest release for a board only if it is newer
 * than the running version and not skipped. A board with no id is offered the newest release
 * across the current boards. The index comes from a local FirmwareFeedServer and is refreshed
 * before any offer is asked.
 */
package io.dordetia.lapdog.update

import io.dordetia.lapdog.standin.FirmwareFeedServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TimerFirmwareOfferTest {
    @Test fun compareVersionsOrdersNumerically() {
        // Compared as numbers, 10 > 9, and 10.0.0 also sorts above 2.0.0.
        assertTrue(compareVersions("1.10.0", "1.9.0") > 0)
        assertTrue(compareVersions("0.6", "0.6.1") < 0)
        // The "v" prefix is dropped and a missing part counts as 0.
        assertEquals(0, compareVersions("v1.2", "1.2.0"))
        assertTrue(compareVersions("2.0.0", "10.0.0") < 0)
    }

    @Test fun offersTheNewestUnlessSkipped() {
        val feed = FirmwareFeedServer()
        try {
            TimerFirmware.setBase(feed.base)
            runBlocking { TimerFirmware.refresh() }
            assertEquals(listOf("1.2.0", "1.1.0", "1.0.0"), TimerFirmware.index.value.versions("s3-timer").map { it.version })
            assertEquals("1.2.0", TimerFirmware.offer("s3-timer", "1.0.0")?.version)
            assertNull(TimerFirmware.offer("s3-timer", "1.2.0"))
            // Running 1.10.0 is newer than the feed's 1.2.0, so nothing is offered.
            assertNull(TimerFirmware.offer("s3-timer", "1.10.0"))
            assertNull(TimerFirmware.offer("other-board", "1.0.0"))
            TimerFirmware.skip("s3-timer", "1.2.0")
            // Skipping the newest offers nothing older instead, and only for that board.
            assertNull(TimerFirmware.offer("s3-timer", "1.0.0"))
            assertEquals("1.2.0", TimerFirmware.offer("c3-timer", "1.1.0")?.version)
            // A timer that reports no board is offered the newest of the current boards.
            assertEquals("1.2.0", TimerFirmware.offer("", "1.1.0")?.version)
            // A skip with a null board applies to the no-board case, which then offers nothing.
            TimerFirmware.skip(null, "1.2.0")
            assertNull(TimerFirmware.offer("", "1.1.0"))
        } finally {
            feed.stop()
        }
    }
}

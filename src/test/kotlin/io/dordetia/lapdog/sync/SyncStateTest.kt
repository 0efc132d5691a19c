/*
 * Checks SyncState and RaceUpload. The numbered method gives each pending heat id a race number
 * from a running counter, merges that counter with the server's Counters, and starts over when the
 * epoch changes. The markUploaded method moves a heat's number from assigned to uploaded, and
 * unpaired resets everything but the auto flag. RaceUpload.of turns a HeatRecord into the fields
 * sent upstream: running lap totals, best flags, counts, a label and a trimmed event.
 */
package io.dordetia.lapdog.sync

import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.state.HeatRecord
import io.dordetia.lapdog.state.LapEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class SyncStateTest {
    /**
     * Paired in epoch 3 with heat 5 already holding race 6 and 7 as the next number to hand out.
     */
    private val paired = SyncState(token = "t", epoch = 3, nextRace = 7, assigned = mapOf(5L to 6L))

    @Test fun numberedKeepsNumbersAndDrawsNewOnesAboveTheHighWaterMark() {
        val s = paired.numbered(Counters(race = 4, epoch = 3), listOf(3, 5, 9))
        // Heat 5 keeps 6. Ids 3 and 9 draw 7 and 8 in list order, and nextRace moves to 9.
        assertEquals(mapOf(3L to 7L, 5L to 6L, 9L to 8L), s.assigned)
        assertEquals(9, s.nextRace)
        // A server counter above ours wins; a heat no longer pending loses its number, never reused.
        val t = s.numbered(Counters(race = 20, epoch = 3), listOf(9, 11))
        // Server counter 20 is above our 9, so the new heat 11 gets 20 and the next is 21. Heat 9
        // keeps 8, and heats 3 and 5 are no longer pending, so their numbers are gone.
        assertEquals(mapOf(9L to 8L, 11L to 20L), t.assigned)
        assertEquals(21, t.nextRace)
    }

    @Test fun numberedStartsOverInANewEpoch() {
        // Epoch 4 differs from the stored 3: the old assignments are discarded and heat 5 takes
        // the server's 2, leaving 3 as next.
        val s = paired.numbered(Counters(race = 2, epoch = 4), listOf(5))
        assertEquals(mapOf(5L to 2L), s.assigned)
        assertEquals(4L, s.epoch)
        assertEquals(3, s.nextRace)
        // No epoch yet (fresh pairing): the server's counter seeds it even if ours is higher.
        assertEquals(mapOf(1L to 1L), SyncState(nextRace = 9).numbered(Counters(1, 0), listOf(1)).assigned)
    }

    @Test fun markUploadedMovesTheNumberOnce() {
        val s = paired.markUploaded(5)
        assertEquals(emptyMap<Long, Long>(), s.assigned)
        assertEquals(mapOf(5L to 6L), s.uploaded)
        // Marking an id that is already uploaded, or one with no number (8), returns the very same
        // instance.
        assertSame(s, s.markUploaded(5))
        assertSame(paired, paired.markUploaded(8))
        // Unpairing keeps auto = false but clears every other field back to the default.
        assertEquals(SyncState(auto = false), s.copy(auto = false).unpaired())
    }

    private fun heat(vararg laps: Pair<Int, Long>, race: Boolean = true, holeshot: Long? = null, event: String = "") =
        HeatRecord(
            id = 12_999, heat = 3, event = event, holeshotMs = holeshot,
            mode = if (race) LapFrame.Mode.RACE else LapFrame.Mode.PRACTICE,
            laps = laps.map { (n, ms) -> LapEntry(n, ms) },
        )

    @Test fun raceUploadRunsTotalsFromTheHoleshotUntilAGap() {
        val u = RaceUpload.of(heat(1 to 30_000L, 2 to 29_000L, 4 to 31_000L, holeshot = 1_500, event = "  Cup  "))
        // Totals start from the holeshot: 1_500 + 30_000 = 31_500, then + 29_000 = 60_500. Lap 3
        // is missing, so lap 4 gets null.
        assertEquals(listOf(31_500L, 60_500L, null), u.laps.map { it.tMs })
        assertEquals(listOf(false, true, false), u.laps.map { it.best })
        // The count is 4 from the lap numbers, even though only three entries are present.
        assertEquals(4, u.lapCount)
        // The total still sums every lap past the gap: 1.5 + 30 + 29 + 31 = 91.5 s.
        assertEquals(91.5, u.totalTimeS!!, 1e-9)
        assertEquals(29.0, u.bestLapS!!, 1e-9)
        assertEquals("Heat 3 · Race", u.label)
        assertEquals("Cup", u.event)
        // The id 12_999 gives a start of 12.
        assertEquals(12L, u.startedAt)
        assertEquals("race", u.mode)
    }

    @Test fun raceUploadWithoutHoleshot() {
        // A race without a holeshot has no running totals; practice runs them from zero.
        assertEquals(listOf(null, null), RaceUpload.of(heat(1 to 5_000L, 2 to 6_000L)).laps.map { it.tMs })
        // Practice has no holeshot, and its totals run from 0: 5_000, then 11_000.
        val p = RaceUpload.of(heat(1 to 5_000L, 2 to 6_000L, race = false))
        assertEquals(listOf(5_000L, 11_000L), p.laps.map { it.tMs })
        assertEquals(11.0, p.totalTimeS!!, 1e-9)
        assertEquals("Heat 3 · Practice", p.label)
        // A blank event comes out as null.
        assertNull(p.event)
        val empty = RaceUpload.of(heat(race = false))
        assertEquals(0, empty.lapCount)
        // With no laps there is no total, and null is returned rather than 0.
        assertNull(empty.totalTimeS)
    }
}

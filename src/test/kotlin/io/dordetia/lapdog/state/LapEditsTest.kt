/*
 * Tests LapEdits, which splits and merges laps in a heat and returns a new heat each time. The
 * ignored passes move with the lap numbers. The first edit saves the original laps and passes,
 * later edits keep that saved copy, and restore brings it back.
 */
package io.dordetia.lapdog.state

import io.dordetia.lapdog.protocol.LapFrame.Reason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LapEditsTest {
    /**
     * Laps of 10000, 21001 and 30000 ms. The odd 21001 shows how a split divides a time that does
     * not halve evenly.
     */
    private val laps = listOf(LapEntry(1, 10_000), LapEntry(2, 21_001), LapEntry(3, 30_000))
    /**
     * The passes sit after laps 0, 2 and 3, so a split or merge at lap 2 moves the last two passes
     * and leaves the first.
     */
    private val passes = listOf(
        IgnoredPass(Reason.TOO_SOON, 500, 0),
        IgnoredPass(Reason.TOO_SOON, 800, 2),
        IgnoredPass(Reason.TOO_LONG, 9_000, 3),
    )
    private val heat = HeatRecord(id = 1, heat = 1, laps = laps, passes = passes)

    @Test fun splitShiftsLaterLapsAndPassesAndStashesTheOriginal() {
        // Splitting index 1 turns 21001 into 10500 and 10501, with the extra millisecond going to
        // the second part. Both parts are flagged, and the old lap 3 becomes lap 4.
        val h = LapEdits.split(heat, 1)
        assertEquals(
            listOf(LapEntry(1, 10_000), LapEntry(2, 10_500, true), LapEntry(3, 10_501, true), LapEntry(4, 30_000)),
            h.laps,
        )
        assertEquals(listOf(0, 3, 4), h.passes.map { it.afterLap })
        assertEquals(laps, h.originalLaps)
        assertEquals(passes, h.originalPasses)
        assertTrue(h.edited)
    }

    @Test fun mergeUndoesASplitButKeepsTheFirstStash() {
        val split = LapEdits.split(heat, 1)
        // Merging index 2 into the one before it adds 10500 and 10501 back to 21001. The merged
        // lap stays flagged as edited.
        val back = LapEdits.mergeWithPrevious(split, 2)
        assertEquals(listOf(LapEntry(1, 10_000), LapEntry(2, 21_001, true), LapEntry(3, 30_000)), back.laps)
        assertEquals(listOf(0, 2, 3), back.passes.map { it.afterLap })
        // The stash is the heat before the first edit, not the split one.
        assertEquals(laps, back.originalLaps)
        // Merging index 0 with the next lap gives 10000 + 21001 = 31001. The later laps and passes
        // each move down by one.
        val next = LapEdits.mergeWithNext(back, 0)
        assertEquals(listOf(LapEntry(1, 31_001, true), LapEntry(2, 30_000)), next.laps)
        assertEquals(listOf(0, 1, 2), next.passes.map { it.afterLap })
        assertEquals(laps, next.originalLaps)
    }

    @Test fun restoreBringsBackTheOriginalAndClearsTheStash() {
        // A three-way split and a merge in a row: restore undoes the whole chain at once.
        val edited = LapEdits.mergeWithNext(LapEdits.split(heat, 2, parts = 3), 0)
        val restored = LapEdits.restore(edited)
        assertEquals(laps, restored.laps)
        assertEquals(passes, restored.passes)
        assertNull(restored.originalLaps)
        assertFalse(restored.edited)
        // Restoring a heat that was never edited returns it unchanged.
        assertEquals(heat, LapEdits.restore(heat))
    }

    @Test fun mergesStopAtTheEnds() {
        // Index 0 has no lap before it, and index 2, the last lap, has none after it.
        assertFalse(LapEdits.canMergePrevious(heat, 0))
        assertTrue(LapEdits.canMergePrevious(heat, 2))
        assertTrue(LapEdits.canMergeNext(heat, 1))
        assertFalse(LapEdits.canMergeNext(heat, 2))
    }
}

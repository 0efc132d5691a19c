package io.dordetia.lapdog.state

/**
 * Pure lap-list edits: splitting and merging laps of a [HeatRecord], and
 * restoring the laps and passes it had before the first edit.
 */
object LapEdits {

    // ── Validation ────────────────────────────────────────────────────────

    fun canMergePrevious(h: HeatRecord, i: Int) = i in 1..h.laps.lastIndex
    /**
     * An empty or one-lap list makes both checks false, since lastIndex is then -1 or 0.
     */
    fun canMergeNext(h: HeatRecord, i: Int) = i in 0 until h.laps.lastIndex

    // ── Edit ops ──────────────────────────────────────────────────────────

    /**
     * Split `laps[i]` into `parts` (≥2) entries of equal time; the last one
     * takes the remainder of the division.
     *
     * All subsequent lap entries shift up by the number of new laps created.
     * Passes get `afterLap` adjusted.
     */
    fun split(h: HeatRecord, i: Int, parts: Int = 2): HeatRecord {
        require(i in h.laps.indices && parts >= 2)
        val target = h.laps[i]
        val each = target.ms / parts
        val newEntries = (0 until parts).map { k ->
            val ms = if (k == parts - 1) target.ms - each * (parts - 1) else each
            LapEntry(target.lap + k, ms, split = true)
        }
        val laps = h.laps.take(i) + newEntries +
            h.laps.drop(i + 1).map { it.copy(lap = it.lap + (parts - 1)) }
        // Adjust existing passes' afterLap: anything ≥ target becomes shifted.
        val passes = h.passes.map {
            // A pass that followed the split lap itself now follows the last of the new laps.
            if (it.afterLap >= target.lap) it.copy(afterLap = it.afterLap + (parts - 1)) else it
        }
        // The stash is only set on the first edit, so restore undoes every edit at once.
        return edit(h, laps, passes)
    }

    fun mergeWithPrevious(h: HeatRecord, i: Int): HeatRecord {
        require(canMergePrevious(h, i))
        return merge(h, i - 1)
    }

    fun mergeWithNext(h: HeatRecord, i: Int): HeatRecord {
        require(canMergeNext(h, i))
        return merge(h, i)
    }

    /** Merge `laps[i]` and `laps[i+1]` into one entry numbered as `laps[i]`; later laps and passes shift down. */
    private fun merge(h: HeatRecord, i: Int): HeatRecord {
        val a = h.laps[i]
        val b = h.laps[i + 1]
        val merged = LapEntry(a.lap, a.ms + b.ms, a.split || b.split)
        // This uses the actual number gap rather than 1, so laps that don't run consecutively
        // still close up correctly.
        val lapsShiftDown = b.lap - a.lap
        val laps = h.laps.take(i) + merged + h.laps.drop(i + 2).map {
            it.copy(lap = it.lap - lapsShiftDown)
        }
        val passes = h.passes.map {
            if (it.afterLap >= b.lap) it.copy(afterLap = it.afterLap - lapsShiftDown) else it
        }
        return edit(h, laps, passes)
    }

    // ── Restore + immutable helpers ───────────────────────────────────────

    fun restore(h: HeatRecord): HeatRecord {
        // An unedited record is returned as is; otherwise the stash is cleared, so a later edit
        // stashes afresh.
        if (!h.edited) return h
        return h.copy(
            laps = h.originalLaps!!,
            passes = h.originalPasses ?: h.passes,
            originalLaps = null,
            originalPasses = null,
        )
    }

    /** Update `laps` and `passes`. Stash the original on the FIRST edit only. */
    private fun edit(
        h: HeatRecord,
        laps: List<LapEntry>,
        passes: List<IgnoredPass>,
    ): HeatRecord = h.copy(
        laps = laps,
        passes = passes,
        originalLaps = h.originalLaps ?: h.laps,
        originalPasses = h.originalPasses ?: h.passes,
    )
}

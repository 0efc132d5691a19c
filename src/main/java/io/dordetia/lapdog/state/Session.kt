/*
 * Holds one heat's state immutably; stats builds a fresh LapStats from laps on each read.
 */
package io.dordetia.lapdog.state

import io.dordetia.lapdog.protocol.LapFrame

data class Session(
    val heat: Int,
    val mode: LapFrame.Mode,
    val stage: LapFrame.Stage,
    val lapLimit: Int = 0,
    val timeLimitS: Int = 0,
    val holeshotMs: Long? = null,
    val laps: List<LapEntry> = emptyList(),
    val lastPassAt: Long? = null,
    val goAt: Long? = null,
    val raceMs: Long? = null,
    val ignored: Ignored = Ignored(),
    val passes: List<IgnoredPass> = emptyList(),
    val startedAt: Long = 0L,
    val channel: String? = null,
    val freqMhz: Int? = null,
) {
    val stats: LapStats get() = LapStats(laps)
    /**
     * A heat counts as started as soon as a pass time is set, whatever laps holds.
     */
    val started: Boolean get() = lastPassAt != null
}

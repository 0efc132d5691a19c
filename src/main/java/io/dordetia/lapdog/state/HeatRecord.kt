package io.dordetia.lapdog.state

import io.dordetia.lapdog.protocol.LapFrame
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * One completed heat.
 */
@Serializable
data class HeatRecord(
    val id: Long,                 // unix ms at open
    val heat: Int,                // heat number
    val prefix: String = "Heat",  // heat-name prefix (e.g. "Heat", "Qualify")
    val event: String = "",
    val mode: LapFrame.Mode = LapFrame.Mode.PRACTICE,
    val startedAt: Long = id,
    val channel: String? = null,
    val freqMhz: Int? = null,
    val laps: List<LapEntry> = emptyList(),
    // Hole-shot: milliseconds to the first crossing. Null = not detected.
    val holeshotMs: Long? = null,
    // Race parameters. Zero = unknown.
    val lapLimit: Int = 0,
    val timeLimitS: Int = 0,
    // Frozen race time. When non-null, displayed race time is derived from THIS instead of
    // the laps. Null = derive it from laps.
    val raceMs: Long? = null,
    val finished: Boolean = false,
    val ignored: Ignored = Ignored(),
    val passes: List<IgnoredPass> = emptyList(),
    // Snapshot of the original laps taken when the user edits this heat.
    // null = unedited.
    val originalLaps: List<LapEntry>? = null,
    val originalPasses: List<IgnoredPass>? = null,
) {
    /**
     * Only originalLaps decides this; originalPasses set alone still reads as unedited.
     */
    val edited: Boolean get() = originalLaps != null

    // Display name: "Heat 1", "Qualify 3", or just "1" if no prefix.
    val name: String get() = if (prefix.isEmpty()) "$heat" else "$prefix $heat"

    /**
     * Builds a new LapStats from laps on every access, including each raceTimeMs read that falls
     * back to laps.
     */
    val stats: LapStats get() = LapStats(laps)

    val isRace: Boolean get() = mode == LapFrame.Mode.RACE

    // Best-known race elapsed: the frozen value when available (see [raceMs]), else derived
    // from the holeshot + cumulative lap time.
    val raceTimeMs: Long?
        get() = raceMs ?: holeshotMs?.let { it + stats.totalMs }

    /**
     * Uses startedAt, which defaults to id, so the calendar day depends on the zone passed; a heat
     * opened near midnight can land on different dates in different zones.
     */
    fun date(zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(startedAt).atZone(zone).toLocalDate()
}

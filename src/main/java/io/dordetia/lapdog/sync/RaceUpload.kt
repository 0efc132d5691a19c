package io.dordetia.lapdog.sync

import io.dordetia.lapdog.state.HeatRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Upload payload built from a completed [HeatRecord]: a race/practice summary
 * (totals, best lap), the label and optional event, and `started_at` in
 * epoch seconds.
 */
@Serializable
data class RaceUpload(
    @SerialName("lap_count") val lapCount: Int,
    @SerialName("total_time_s") val totalTimeS: Double?,
    @SerialName("best_lap_s") val bestLapS: Double?,
    val label: String,
    val event: String? = null,
    @SerialName("started_at") val startedAt: Long,
    // Per-lap detail.
    val laps: List<UploadLap>,
    val source: String,
    val mode: String,
    @SerialName("timer_heat") val timerHeat: Int,
    @SerialName("holeshot_ms") val holeshotMs: Long?,
    @SerialName("race_ms") val raceMs: Long?,
) {
    companion object {
        fun of(h: HeatRecord): RaceUpload {
            val s = h.stats
            // lapCount is the highest lap number seen, not the number of entries, so laps 1, 2 and
            // 4 give 4; no laps gives 0.
            val totalLaps = h.laps.maxOfOrNull { it.lap } ?: 0

            // Cumulative time is only tracked while laps run consecutively
            // from 1; a gap drops it to null for the rest of the heat.
            var cum: Long? = h.holeshotMs ?: if (!h.isRace) 0L else null
            var expectedLap = 1
            val uploadLaps = h.laps.map { p ->
                if (p.lap != expectedLap) cum = null
                // Expects the lap after the one just seen, so only a break in numbering clears
                // cum, and duplicates or out-of-order entries clear it as well.
                expectedLap = p.lap + 1
                // Race totals start from the holeshot: 1500 ms holeshot plus a 30000 ms lap gives
                // 31500. A race with no holeshot stays null.
                cum = cum?.let { it + p.ms }
                UploadLap(
                    p.lap,
                    cum,
                    seconds(p.ms),
                    s.isBest(p),
                )
            }

            // Fall back to the summed lap time only when it is positive.
            val totalMs = h.raceTimeMs ?: s.totalMs.takeIf { it > 0 }
            // startedAt is truncated to whole seconds, so 12999 ms becomes 12.
            return RaceUpload(
                lapCount = totalLaps,
                totalTimeS = totalMs?.let(::seconds),
                bestLapS = s.best?.let { seconds(it.ms) },
                label = (if (h.isRace) "${h.name} · Race" else "${h.name} · Practice").take(64),
                event = h.event.trim().takeIf { it.isNotEmpty() }?.take(100),
                startedAt = h.startedAt / 1000L,
                laps = uploadLaps,
                source = "app",
                mode = if (h.isRace) "race" else "practice",
                timerHeat = h.heat,
                holeshotMs = h.holeshotMs,
                raceMs = h.raceMs,
            )
        }

        /** Milliseconds → seconds. */
        private fun seconds(ms: Long): Double = ms / 1000.0
    }
}

/** A heat is uploadable once it holds at least one lap. */
fun HeatRecord.uploadable(): Boolean = laps.isNotEmpty()

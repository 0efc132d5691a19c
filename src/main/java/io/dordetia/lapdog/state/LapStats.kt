package io.dordetia.lapdog.state

import kotlin.math.roundToLong
import kotlin.math.sqrt

data class LapStats(val laps: List<LapEntry>) {
    val count: Int get() = laps.size
    /**
     * Split laps never count as best, so this is null when every lap is a split.
     */
    val best: LapEntry? get() = laps.filter { !it.split }.minByOrNull { it.ms }
    val last: LapEntry? get() = laps.lastOrNull()
    val totalMs: Long get() = laps.sumOf { it.ms }
    /**
     * Split laps are included and the division truncates, so laps of 3 and 4 ms average 3.
     */
    val averageMs: Long? get() = if (laps.isEmpty()) null else totalMs / laps.size
    val slowest: LapEntry? get() = laps.maxByOrNull { it.ms }

    /** The fastest run of three consecutive laps with no split among them. */
    val bestThree: List<LapEntry>? get() =
        laps.windowed(3)
            .filter { w -> w[2].lap - w[0].lap == 2 && w.none { e -> e.split } }
            .minByOrNull { w -> w.sumOf { e -> e.ms } }

    val bestThreeMs: Long? get() = bestThree?.sumOf { it.ms }

    /** Population std-dev of lap times, rounded to ms. */
    val stdDevMs: Long? get() {
        if (laps.isEmpty()) return null
        val mean = laps.sumOf { it.ms }.toDouble() / laps.size
        val variance = laps.sumOf { (it.ms - mean) * (it.ms - mean) } / laps.size
        return sqrt(variance).roundToLong()
    }

    /** Last lap time minus the best lap time. */
    val lastDeltaMs: Long? get() {
        val lastLap = last ?: return null
        val bestLap = best ?: return null
        return lastLap.ms - bestLap.ms
    }

    /**
     * Compares lap numbers rather than entries, and is false when there is no best lap.
     */
    fun isBest(e: LapEntry): Boolean = best?.lap == e.lap
}

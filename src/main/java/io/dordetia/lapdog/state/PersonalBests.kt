/*
 * Picks the heat with the fastest unsplit lap and the heat with the fastest three-lap run, judging
 * both through each heat's LapStats.
 */
package io.dordetia.lapdog.state

data class PersonalBests(
    val lap: Pair<HeatRecord, LapEntry>? = null,
    val three: Pair<HeatRecord, List<LapEntry>>? = null,
) {
    fun isBestLap(h: HeatRecord) = lap?.first?.id == h.id

    companion object {
        fun of(heats: List<HeatRecord>): PersonalBests {
            // Sorting by start time first means a tie goes to the earliest heat, since minByOrNull
            // keeps the first minimum.
            val sorted = heats.sortedBy { it.startedAt }
            val lap = sorted.mapNotNull { h -> h.stats.best?.let { h to it } }
                .minByOrNull { it.second.ms }
            val three = sorted.mapNotNull { h -> h.stats.bestThree?.let { h to it } }
                .minByOrNull { it.second.sumOf { e -> e.ms } }
            return PersonalBests(lap, three)
        }
    }
}

package io.dordetia.lapdog.ui

import io.dordetia.lapdog.protocol.Format
import io.dordetia.lapdog.protocol.LapFrame
import io.dordetia.lapdog.state.HeatRecord
import io.dordetia.lapdog.state.Ignored
import io.dordetia.lapdog.state.IgnoredPass
import io.dordetia.lapdog.state.LapEntry
import io.dordetia.lapdog.state.LapStats
import io.dordetia.lapdog.state.PersonalBests
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * How a heat reads as words: its start time, day labels, the one-liner under its name, the tag
 * line, ignored passes and the share text.
 */
class HeatText(private val zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()) {

    private val clock = DateTimeFormatter.ofPattern("h:mm a", locale)
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", locale)
    private val weekdayDayMonth = DateTimeFormatter.ofPattern("EEE d MMM", locale)

    private fun at(h: HeatRecord): ZonedDateTime =
        Instant.ofEpochMilli(h.startedAt).atZone(zone)

    /** The session's wall-clock start, "12:50 pm", lowercased. */
    fun time(h: HeatRecord): String = clock.format(at(h)).lowercase()

    /** A day label for a group header: "Today", "Yesterday", else "Tue 14 Jul". */
    fun dayLabel(date: LocalDate, today: LocalDate = LocalDate.now(zone)): String = when (date) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> weekdayDayMonth.format(date)
    }

    /** The day a heat happened: "today", "yesterday", else "14 Jul". */
    fun relativeDay(h: HeatRecord, today: LocalDate = LocalDate.now(zone)): String =
        h.date(zone).let { date ->
            when (date) {
                today -> "today"
                today.minusDays(1) -> "yesterday"
                else -> dayMonth.format(date)
            }
        }

    /** "Race" or "Practice". */
    fun mode(h: HeatRecord): String = if (h.isRace) "Race" else "Practice"

    /** "B2 5732 MHz" — whichever of channel and frequency the heat has; null if neither. */
    fun channel(h: HeatRecord): String? =
        listOfNotNull(h.channel, h.freqMhz?.let { "$it MHz" }).joinToString(" ").ifEmpty { null }

    /** The one-liner under a session name: event, "Tue 14 Jul, 12:54 pm" and the channel. */
    fun subtitle(h: HeatRecord): String = listOfNotNull(
        h.event.ifEmpty { null },
        "${weekdayDayMonth.format(at(h))}, ${time(h)}",
        channel(h),
    ).joinToString(" · ")

    /** The text view's tag line: "9:14 am · 8/8 laps · 0:40.100" or "9:14 am · 11 laps · 0:47.200".
     *  A lap-limited race adds its race time, a timed race its limit, practice its total. */
    fun meta(h: HeatRecord): String {
        val stats = h.stats
        val parts = mutableListOf(time(h))
        if (h.isRace && h.lapLimit > 0) {
            parts.add("${stats.count}/${h.lapLimit} laps")
            h.raceTimeMs?.let { parts.add(Format.lap(it)) }
        } else if (h.isRace && h.timeLimitS > 0) {
            parts.add("${Format.minutes(h.timeLimitS)} limit")
            parts.add(laps(stats.count))
        } else {
            parts.add(laps(stats.count))
            if (stats.count > 0) parts.add(Format.lap(stats.totalMs))
        }
        if (h.ignored.total > 0) parts.add("${h.ignored.total} ignored")
        return parts.joinToString(" · ")
    }

    /** "1 lap" or "11 laps". */
    fun laps(n: Int): String = if (n == 1) "1 lap" else "$n laps"

    /** A standard deviation as a ± figure, in seconds. */
    fun consistency(ms: Long): String = "±%.2fs".format(Locale.ROOT, ms / 1000.0)

    /** Milliseconds as plain seconds, "40.13". */
    fun seconds(ms: Long, decimals: Int = 2): String =
        "%.${decimals}f".format(Locale.ROOT, ms / 1000.0)

    /** One ignored detection: `Pass ignored · 68.4 s after the start · too soon`, or the parked
     *  form for a quad that stayed at the gate too long. */
    fun pass(p: IgnoredPass): String {
        val after = if (p.afterLap == 0) "the start" else "lap ${p.afterLap}"
        val age = seconds(p.ms, 1)
        return when (p.reason) {
            LapFrame.Reason.TOO_SOON -> "Pass ignored · $age s after $after · too soon"
            LapFrame.Reason.TOO_LONG -> "Pass ignored · $age s at the gate after $after · parked"
        }
    }

    /** What the gate ignored, in words — null if nothing. */
    fun ignoredNote(ig: Ignored): String? {
        if (ig.total == 0) return null
        val count = if (ig.total == 1) "1 pass ignored this heat" else "${ig.total} passes ignored this heat"
        val why = when {
            ig.tooLong == 0 -> "too soon after a lap (a crash into the gate?)"
            ig.tooSoon == 0 -> "quad parked at the gate"
            else -> "${ig.tooSoon} too soon after a lap, ${ig.tooLong} parked at the gate"
        }
        return "$count — $why"
    }

    /** Plain text for the share sheet: the summary, then the laps. */
    fun share(h: HeatRecord, pb: PersonalBests): String {
        val stats = h.stats
        return buildString {
            appendLine("LapDog · ${h.name} (${mode(h)})")
            appendLine(subtitle(h))
            stats.best?.let {
                appendLine("Best lap ${Format.lap(it.ms)} (lap ${it.lap})" +
                    if (pb.isBestLap(h)) " · personal best" else "")
            }
            if (h.isRace) {
                val bits = mutableListOf<String>()
                bits += if (h.lapLimit > 0) "${stats.count}/${h.lapLimit} laps"
                    else "${laps(stats.count)} in ${Format.minutes(h.timeLimitS)}"
                h.raceTimeMs?.let { bits += "race time ${Format.lap(it)}" }
                h.holeshotMs?.let { bits += "holeshot ${Format.lap(it)}" }
                appendLine(bits.joinToString(" · "))
            } else if (stats.count > 0) {
                appendLine("${laps(stats.count)} · total ${Format.lap(stats.totalMs)}")
            }
            stats.averageMs?.let { average ->
                appendLine(listOfNotNull(
                    "average ${Format.lap(average)}",
                    stats.bestThreeMs?.let { "best 3 ${Format.lap(it)}" },
                    stats.stdDevMs?.let { "consistency ${consistency(it)}" },
                ).joinToString(" · "))
            }
            ignoredNote(h.ignored)?.let { appendLine(it) }
            if (stats.count > 0) {
                appendLine()
                h.laps.forEach { entry ->
                    appendLine("Lap ${entry.lap}  ${Format.lap(entry.ms)}" +
                        if (stats.isBest(entry)) "  best" else "")
                }
            }
        }.trimEnd()
    }
}

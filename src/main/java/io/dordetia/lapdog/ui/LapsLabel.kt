package io.dordetia.lapdog.ui

/**
 * Stateless laps formatter, posed as a (Int) -> String.
 */
val LapsLabel: (Int) -> String = ::laps

/** "1 lap" or "n laps", in HeatText's words. */
fun laps(n: Int): String = HeatText().laps(n)

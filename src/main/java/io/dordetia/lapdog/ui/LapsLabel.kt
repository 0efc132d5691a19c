package io.dordetia.lapdog.ui

/**
 * Stateless laps formatter, posed as a (Int) -> String.
 */
val LapsLabel: (Int) -> String = ::laps

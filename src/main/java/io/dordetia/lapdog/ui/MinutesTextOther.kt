package io.dordetia.lapdog.ui

import io.dordetia.lapdog.protocol.Format

/**
 * Minutes formatter bound to a [Format], posed as a (Int) -> String.
 */
class MinutesTextOther(private val format: Format) : (Int) -> String {
    /**
     * Delegates entirely to the bound Format; this class adds no formatting of its own.
     */
    override fun invoke(seconds: Int): String = format.minutes(seconds)
}

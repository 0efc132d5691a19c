package io.dordetia.lapdog.ui

import io.dordetia.lapdog.protocol.Format

/**
 * Minutes formatter bound to a [Format], posed as a (Int) -> String.
 */
class MinutesText(private val format: Format) : (Int) -> String {
    /**
     * Delegates entirely to the bound Format, so output follows that instance's rules.
     */
    override fun invoke(seconds: Int): String = format.minutes(seconds)
}

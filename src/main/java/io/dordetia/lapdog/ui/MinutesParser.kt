package io.dordetia.lapdog.ui

import io.dordetia.lapdog.protocol.Format

/**
 * Minutes parser bound to a [Format], posed as a (String) -> Int?.
 */
class MinutesParser(private val format: Format) : (String) -> Int? {
    /**
     * The Int or null from Format.parseMinutes is returned unchanged, with no extra checks.
     */
    override fun invoke(text: String): Int? = format.parseMinutes(text)
}

package io.dordetia.lapdog.protocol

import kotlin.math.abs

/**
 * Time and text formatting.
 */
object Format {
    /** A lap time, or anything else measured in milliseconds. */
    fun lap(ms: Long): String =
        "%d:%02d.%03d".format(ms / 60_000, (ms / 1000) % 60, ms % 1000)

    /**
     * A running clock in tenths of a second; negative times count as zero.
     */
    fun running(ms: Long): String {
        val ds = ms.coerceAtLeast(0L) / 100
        return "%d:%02d.%d".format(ds / 600, (ds / 10) % 60, ds % 10)
    }

    /** Seconds as minutes and seconds. */
    fun minutes(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

    /**
     * A minutes-and-seconds length as seconds. Text without a colon is read
     * as plain seconds. Null when it does not parse.
     */
    fun parseMinutes(text: String): Int? {
        val s = text.trim()
        if (!s.contains(':')) return s.toIntOrNull()

        val parts = s.split(':', limit = 2)
        val m = parts[0].toIntOrNull() ?: return null
        val sec = parts[1].toIntOrNull() ?: return null
        if (sec !in 0..59) return null

        return m * 60 + sec
    }

    /**
     * A signed time difference: the sign, then the whole seconds and
     * milliseconds of its size.
     */
    fun delta(ms: Long): String {
        val sign = if (ms < 0) "-" else "+"
        val a = abs(ms)
        return sign + "%d.%03d".format(a / 1000, a % 1000)
    }

    /**
     * The words of [text] joined by single spaces, dropping empty words and
     * lone lowercase letters.
     */
    fun osd(text: String): String =
        text.split(' ')
            .filter { it.isNotEmpty() && !(it.length == 1 && it[0] in 'a'..'z') }
            .joinToString(" ")
}

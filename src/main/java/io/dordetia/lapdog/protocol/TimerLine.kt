/*
 * Turns one raw timer line into a typed value chosen by its prefix ("F:", "S:", "R:", "OK",
 * "ERR"); unknown lines and malformed payloads yield null.
 */
package io.dordetia.lapdog.protocol

/**
 * One line received from the timer.
 */
sealed interface TimerLine {
    data class Frame(val frame: LapFrame) : TimerLine
    data class Setting(val key: String, val value: String) : TimerLine
    data class Rssi(val db: Float) : TimerLine
    data class Reply(val ok: Boolean, val message: String) : TimerLine

    companion object {
        /** Parse one line; returns null when the line is not recognised. */
        fun parse(raw: String): TimerLine? {
            // Only trailing carriage returns are stripped, so CRLF input parses like LF, but
            // leading spaces defeat every prefix check.
            val line = raw.trimEnd('\r')
            return when {
                line.startsWith("F:") ->
                    LapFrame.fromHex(line.substring(2).trim())?.let { Frame(it) }
                line.startsWith("S:") -> {
                    // limit = 2 keeps later '=' in the value, e.g. "S:a=b=c" gives key "a", value
                    // "b=c".
                    val parts = line.substring(2).split('=', limit = 2)
                    if (parts.size == 2 && parts[0].isNotEmpty()) Setting(parts[0], parts[1]) else null
                }
                line.startsWith("R:") ->
                    line.substring(2).trim().toFloatOrNull()?.let { Rssi(it) }
                line == "OK" -> Reply(true, "")
                // "ERR bad crc" gives message "bad crc"; bare "ERR" gives an empty message.
                line == "ERR" || line.startsWith("ERR ") -> Reply(false, line.removePrefix("ERR").trim())
                else -> null
            }
        }
    }
}
